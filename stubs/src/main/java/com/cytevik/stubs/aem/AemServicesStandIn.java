/*
 * STAND-IN for AEM services that AEM Mocks lacks. Not part of the product: each has only the
 * members the bundles call, doing that work on the stand-in's repository or network.
 */
package com.cytevik.stubs.aem;

import com.adobe.granite.license.ProductInfo;
import com.adobe.granite.license.ProductInfoProvider;
import com.day.cq.commons.inherit.HierarchyNodeInheritanceValueMap;
import com.day.cq.commons.inherit.InheritanceValueMap;
import com.day.cq.wcm.api.Template;
import com.day.cq.wcm.webservicesupport.Configuration;
import com.day.cq.wcm.webservicesupport.ConfigurationManager;
import com.day.cq.wcm.webservicesupport.Service;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.osgi.services.HttpClientBuilderFactory;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.api.wrappers.ValueMapDecorator;
import org.osgi.framework.Version;

final class AemServicesStandIn {

    private AemServicesStandIn() {}

    /** A service whose members the bundles only reference: any call fails plainly. */
    static <T> T unused(final Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if ("toString".equals(method.getName())) {
                return type.getSimpleName() + " (not available in the AEM stand-in)";
            }
            throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName() + " is not available in the AEM stand-in");
        }));
    }

    /** Clients whose every request goes to the Cytevik API stand-in; path, query and Host header stay. */
    static HttpClientBuilderFactory httpClients(final int apiPort) {
        final HttpRoute route = new HttpRoute(new HttpHost("localhost", apiPort));
        return () -> HttpClientBuilder.create().setRoutePlanner((target, request, context) -> route);
    }

    /** AEM's name and version, from the stand-in's settings. */
    static ProductInfoProvider productInfo(final String name, final String shortName, final String version) {
        final ProductInfo info = new ProductInfo() {
            public String getName() { return name; }
            public Version getVersion() { return Version.parseVersion(version); }
            public String getShortName() { return shortName; }
            public String getShortVersion() { return version; }
            public String getYear() { return null; }
            public String getVendor() { return "Adobe"; }
            public String getVendorUrl() { return null; }
            public String getUrl() { return null; }
            public ValueMap getProperties() { return ValueMap.EMPTY; }
        };
        return () -> info;
    }

    /** Cloud service configurations: the pages under /etc/cloudservices/&lt;service&gt;. */
    static final class CloudServices implements ConfigurationManager {
        private static final String ROOT = "/etc/cloudservices/";
        private final ResourceResolver resolver;

        CloudServices(final ResourceResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public Configuration getConfiguration(final String serviceName, final String[] paths) {
            for (String path : paths) {
                final Resource page = resolver.getResource(path);
                if (path.startsWith(ROOT + serviceName + "/") && page != null && page.getChild("jcr:content") != null) {
                    return new CloudConfiguration(page);
                }
            }
            return null;
        }

        @Override
        public Iterator<Configuration> getConfigurations(final String rootPath) {
            final List<Configuration> configurations = new ArrayList<>();
            final Resource root = resolver.getResource(rootPath);
            if (root != null) {
                root.getChildren().forEach(child -> {
                    if (child.getChild("jcr:content") != null) {
                        configurations.add(new CloudConfiguration(child));
                    }
                });
            }
            return configurations.iterator();
        }

        @Override
        public Configuration getConfiguration(final String path) {
            final Resource page = resolver.getResource(path);
            return page == null ? null : new CloudConfiguration(page);
        }

        @Override
        public Iterator<Configuration> getConfigurations(final Resource resource) {
            return getConfigurations(resource.getPath());
        }

        @Override
        public String getServiceName(final String path) {
            return path.startsWith(ROOT) ? path.substring(ROOT.length()).split("/")[0] : null;
        }

        @Override
        public Iterator<Service> getServices() {
            // Service lookups throw UnsupportedOperationException in this stub, while AEM's
            // ConfigurationManager returns the cloud services it knows.
            throw new UnsupportedOperationException("getServices");
        }

        @Override
        public Iterator<Service> getServices(final String[] paths, final Comparator<Service> comparator) {
            throw new UnsupportedOperationException("getServices");
        }

        @Override
        public Service getService(final String name) {
            throw new UnsupportedOperationException("getService");
        }

        @Override
        public Service getService(final Configuration configuration) {
            throw new UnsupportedOperationException("getService");
        }

        @Override
        public Resource getConfigurationResource(final Resource resource) {
            throw new UnsupportedOperationException("getConfigurationResource");
        }
    }

    /** One configuration page; its properties are those of its jcr:content. */
    static final class CloudConfiguration implements Configuration {
        private final Resource page;

        CloudConfiguration(final Resource page) {
            this.page = page;
        }

        @Override
        public String getTitle() { return getContentResource().getValueMap().get("jcr:title", page.getName()); }
        @Override
        public String getDescription() { return getContentResource().getValueMap().get("jcr:description", String.class); }
        @Override
        public String getName() { return page.getName(); }
        @Override
        public String getPath() { return page.getPath(); }
        @Override
        public Long getLastModified() { return null; }
        @Override
        public String getIconPath() { return null; }
        @Override
        public String getThumbnailPath() { return null; }
        @Override
        public Template getTemplate() { return null; }
        @Override
        public Resource getParent() { return page.getParent(); }
        @Override
        public Resource getResource() { return page; }
        @Override
        public Resource getContentResource() { return page.getChild("jcr:content"); }
        @Override
        public InheritanceValueMap getProperties() { return new HierarchyNodeInheritanceValueMap(getContentResource()); }
        @Override
        public <T> T get(final String name, final T defaultValue) { return new ValueMapDecorator(getContentResource().getValueMap()).get(name, defaultValue); }
        @Override
        public <T> T getInherited(final String name, final T defaultValue) { return getProperties().getInherited(name, defaultValue); }
        @Override
        public Iterator<Configuration> listChildren() { return new CloudServices(page.getResourceResolver()).getConfigurations(page); }
    }
}

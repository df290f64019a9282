/*
 * Keeps the OSGi configuration together with a map of extra HTTP headers parsed from it, and
 * answers overlay URLs, timeouts and the token from them. getToken first reads the token stored
 * under the global config path with a service resolver. Only when none is stored does it ask the
 * token retriever, and it writes a non-null answer back so that later calls find it in the
 * repository. getContextConfiguration maps a path to its containing page and that page's cloud
 * configuration, then fills the result from both and from getOverlaySrc and getToken. activate has
 * to run first, because every other method reads the configuration field.
 */
package com.cytevik.aem.plugin.impl;

import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.webservicesupport.Configuration;
import com.cytevik.aem.plugin.CytevikContextConfiguration;
import com.cytevik.aem.plugin.CytevikService;
import com.cytevik.aem.plugin.HttpHeader;
import com.cytevik.aem.plugin.impl.token.CytevikTokenRetriever;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceUtil;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the service configuration, the CMS token and, per page, the context configuration found
 * in the Cytevik cloud configuration that applies to it. Its configuration PID is shared with
 * InfoHealthCheck, whose designate describes it.
 */
@Component(service = CytevikService.class)
public class CytevikServiceImpl implements CytevikService {

    private static final Logger LOG = LoggerFactory.getLogger(CytevikServiceImpl.class);

    /**
     * This is the property under the global config resource where the token is cached; the tests
     * read it from there.
     */
    static final String PN_TOKEN = "token";

    @Reference
    private CloudConfigurationRetriever cloudConfigurationRetriever;

    @Reference
    private CytevikTokenRetriever tokenRetriever;

    @Reference
    private CytevikServiceResourceResolverProvider resourceResolverProvider;

    /**
     * It is set by activate on activation and on each configuration change, and it stays null
     * before that.
     */
    private CytevikServiceConfiguration configuration;

    /**
     * Maps header name to value. It is rebuilt as a new unmodifiable map on each activation.
     */
    private Map<String, String> additionalHttpHeaders;

    @Activate
    @Modified
    protected void activate(final CytevikServiceConfiguration configuration) {
        this.configuration = configuration;
        // A LinkedHashMap keeps the configured order. A repeated name replaces the earlier value
        // but keeps its first position.
        final Map<String, String> headers = new LinkedHashMap<>();
        // Each entry is split on ":::", and HttpHeader.isValid chooses which splits to keep. In
        // the tests, "X-Valid:::yes" is kept while "X-NoSeparator", "X-Three:::a:::b",
        // ":::no-name" and "X-NoValue:::" are dropped.
        Arrays.stream(configuration.additionalHttpHeaders())
                .map(entry -> entry.split(":::"))
                .filter(HttpHeader::isValid)
                .map(HttpHeader::new)
                .forEach(header -> headers.put(header.getName(), header.getValue()));
        // Because the map is read-only, callers of getAdditionalHttpHeaders get
        // UnsupportedOperationException instead of changing the shared map.
        this.additionalHttpHeaders = Collections.unmodifiableMap(headers);
    }

    @Override
    public String getOverlaySrc() {
        // When disableNewUIVersion is true the old overlay URL is used; otherwise the new one is.
        return configuration.disableNewUIVersion() ? configuration.overlaySrc() : configuration.newOverlaySrc();
    }

    @Override
    public String getToken() {
        // The resolver is closed on every exit, including after the commit below.
        try (ResourceResolver resolver = resourceResolverProvider.getServiceResolver()) {
            final Resource settings = resolver.getResource(configuration.globalConfigPath());
            // A missing settings resource is handled the same way as a missing token property.
            final String stored = settings == null ? null : settings.getValueMap().get(PN_TOKEN, String.class);
            if (stored != null) {
                return stored;
            }
            // The retriever is only contacted when nothing is stored. It receives the parsed extra
            // headers and both configured timeouts.
            final String token = tokenRetriever.retrieveToken(additionalHttpHeaders,
                    configuration.connectTimeoutInMillis(), configuration.socketTimeoutInMillis());
            // A null token is never stored, so the next call asks the retriever again. In the
            // tests, no settings resource is created in that case.
            if (token != null) {
                // The config path is created if it is absent, and the token is put through a
                // ModifiableValueMap. Without the commit, the change would be lost when the
                // resolver closes.
                ResourceUtil.getOrCreateResource(resolver, configuration.globalConfigPath(), (String) null, null, false)
                        .adaptTo(ModifiableValueMap.class).put(PN_TOKEN, token);
                resolver.commit();
            }
            return token;
        } catch (LoginException | IOException | RuntimeException e) {
            LOG.error("Could not get the Cytevik token", e);
            return null;
        }
    }

    @Override
    public String getAccessTokenRequestUrl() {
        return tokenRetriever.getTokenUrl();
    }

    @Override
    public CytevikContextConfiguration getContextConfiguration(final String contextPath) {
        // The object is created before any lookup so that every exit returns one. When no cloud
        // configuration applies, it keeps its defaults.
        final CytevikContextConfigurationImpl contextConfiguration = new CytevikContextConfigurationImpl();
        try (ResourceResolver resolver = resourceResolverProvider.getServiceResolver()) {
            final PageManager pageManager = resolver.adaptTo(PageManager.class);
            // If there is no PageManager, or no page contains the resolved path, the lookup below
            // is skipped and the result stays empty.
            final Page page = pageManager == null ? null : pageManager.getContainingPage(resolver.resolve(contextPath));
            final Optional<Configuration> cloudConfiguration = page == null ? Optional.empty()
                    : cloudConfigurationRetriever.findConfiguration(page.getContentResource(), configuration.serviceName(), page.getPath());
            if (!cloudConfiguration.isPresent()) {
                LOG.debug("No Cytevik configuration for '{}'", contextPath);
                return contextConfiguration;
            }
            final Configuration cloud = cloudConfiguration.get();
            // getToken opens a second service resolver while this one is still open.
            contextConfiguration.setOverlaySrc(getOverlaySrc());
            contextConfiguration.setXfOverlaySrc(configuration.xfOverlaySrc());
            contextConfiguration.setNewUI(!configuration.disableNewUIVersion());
            contextConfiguration.setToken(getToken());
            contextConfiguration.setAuthorContentPath(page.getPath());
            // Both the author path and the external path are the page path.
            contextConfiguration.setExternalContentPath(page.getPath());
            // Properties that are missing fall back to an empty domain, false flags and empty
            // credentials.
            contextConfiguration.setDomain(cloud.get("domain", ""));
            contextConfiguration.setPrivate(cloud.get("private", false));
            contextConfiguration.setCanContentCheck(cloud.get("canContentCheck", false));
            contextConfiguration.setUniversalEditorIntegrationEnabled(cloud.get("universalEditorIntegration", false));
            contextConfiguration.setAuthorization(cloud.get("contentCheckUsername", ""), cloud.get("contentCheckPassword", ""));
            contextConfiguration.setPublicUrl(contextConfiguration.getDomain() + contextConfiguration.getExternalContentPath() + ".html");
        } catch (LoginException e) {
            LOG.error("Could not read the Cytevik configuration for '{}'", contextPath, e);
        }
        return contextConfiguration;
    }

    @Override
    public Map<String, String> getAdditionalHttpHeaders() {
        return additionalHttpHeaders;
    }

    @Override
    public int getConnectTimeoutInMillis() {
        return configuration.connectTimeoutInMillis();
    }

    @Override
    public int getSocketTimeoutInMillis() {
        return configuration.socketTimeoutInMillis();
    }

    @Override
    public boolean isUniversalEditorEnabled() {
        return configuration.universalEditor();
    }
}

package com.cytevik.aem.plugin.impl;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.adobe.granite.license.ProductInfo;
import com.adobe.granite.license.ProductInfoProvider;
import com.day.cq.wcm.webservicesupport.Configuration;
import com.day.cq.wcm.webservicesupport.ConfigurationManager;
import com.cytevik.aem.plugin.impl.token.CytevikTokenRetriever;
import com.cytevik.aem.plugin.impl.token.HttpJsonClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.wcm.testing.mock.aem.junit5.AemContext;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.http.HttpHost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.osgi.services.HttpClientBuilderFactory;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.framework.Version;

/**
 * What the tests hand in for AEM: a ConfigurationManager over /etc/cloudservices, product info,
 * and HTTP clients that reach a small server of the test instead of the Cytevik API.
 */
public final class TestSupport {

    private TestSupport() {}

    /** A server on localhost answering by request path; each answer is (status, body). */
    public static final class TestServer implements AutoCloseable {
        public final Map<String, Function<HttpExchange, Object[]>> routes = new ConcurrentHashMap<>();
        public final List<String> requests = new ArrayList<>();
        private final HttpServer server;

        public TestServer() throws IOException {
            server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", exchange -> {
                final String path = exchange.getRequestURI().getPath();
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                final Object[] answer = routes.getOrDefault(path, e -> new Object[] {404, "{}"}).apply(exchange);
                final byte[] body = String.valueOf(answer[1]).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders((Integer) answer[0], body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }

        public String url() {
            return "http://localhost:" + server.getAddress().getPort();
        }

        public HttpClientBuilderFactory clientFactory() {
            final HttpHost local = new HttpHost("localhost", server.getAddress().getPort());
            return () -> HttpClientBuilder.create().setRoutePlanner((target, request, context) -> new HttpRoute(local));
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }

    public static Configuration configuration(final Resource page) {
        final Configuration configuration = mock(Configuration.class);
        when(configuration.getPath()).thenReturn(page.getPath());
        when(configuration.get(anyString(), any())).thenAnswer(invocation ->
                page.getChild("jcr:content").getValueMap().get(invocation.getArgument(0), invocation.<Object>getArgument(1)));
        return configuration;
    }

    static ConfigurationManager configurationManager(final ResourceResolver resolver) {
        final ConfigurationManager manager = mock(ConfigurationManager.class);
        when(manager.getConfiguration(anyString(), any(String[].class))).thenAnswer(invocation -> Arrays
                .stream((String[]) invocation.getArgument(1))
                .filter(path -> path.startsWith("/etc/cloudservices/" + invocation.getArgument(0) + "/"))
                .map(resolver::getResource).filter(Objects::nonNull)
                .map(TestSupport::configuration).findFirst().orElse(null));
        when(manager.getConfigurations(anyString())).thenAnswer(invocation -> StreamSupport
                .stream(resolver.getResource((String) invocation.getArgument(0)).getChildren().spliterator(), false)
                .filter(child -> child.getChild("jcr:content") != null).map(TestSupport::configuration).collect(Collectors.toList()).iterator());
        return manager;
    }

    public static void registerProductInfo(final AemContext context) {
        final ProductInfo productInfo = mock(ProductInfo.class);
        when(productInfo.getShortName()).thenReturn("AEM");
        when(productInfo.getVersion()).thenReturn(new Version(6, 5, 21));
        context.registerService(ProductInfoProvider.class, () -> productInfo);
    }

    /** Registers CytevikServiceImpl and what it needs, with the given service configuration. */
    public static CytevikServiceImpl registerCytevikService(final AemContext context, final TestServer server, final Object... configuration) {
        context.registerAdapter(ResourceResolver.class, ConfigurationManager.class,
                (Function<ResourceResolver, ConfigurationManager>) TestSupport::configurationManager);
        registerProductInfo(context);
        context.registerService(HttpClientBuilderFactory.class, server.clientFactory());
        context.registerInjectActivateService(CytevikServiceResourceResolverProvider.class);
        context.registerInjectActivateService(CloudConfigurationRetriever.class);
        context.registerInjectActivateService(HttpJsonClient.class);
        context.registerInjectActivateService(CytevikTokenRetriever.class);
        return context.registerInjectActivateService(CytevikServiceImpl.class, configuration);
    }

    /** A site under /content/site configured through cq:cloudserviceconfigs, /content/other by activePaths. */
    public static void loadSite(final AemContext context) {
        context.create().page("/etc/cloudservices/cytevik");
        context.create().page("/etc/cloudservices/cytevik/site", null, "domain", "https://www.example.com",
                "contentCheckUsername", "user", "contentCheckPassword", "secret", "canContentCheck", true,
                "universalEditorIntegration", true);
        context.create().page("/etc/cloudservices/cytevik/other", null, "domain", "https://other.example.com",
                "activePaths", new String[] {"/content/other"});
        context.create().page("/content/site", null, "cq:cloudserviceconfigs", new String[] {"/etc/cloudservices/cytevik/site"});
        context.create().page("/content/site/en", null, "jcr:title", "English");
        context.create().page("/content/other");
        context.create().page("/content/plain");
    }
}

/*
 * Supplies test doubles for what the program takes from AEM and from the Cytevik API. TestServer
 * answers HTTP requests by path on a free localhost port and records each one, and its client
 * factory routes every request there whatever the host. Mocked Configuration objects read
 * properties from a cloud service page's jcr:content, and the mocked ConfigurationManager picks
 * them by path prefix or as children. registerCytevikService and registerRenderer register each
 * dependency before the component that needs it. loadSite builds the content tree the servlet and
 * service tests rely on.
 */
package com.cytevik.aem.plugin.impl;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.adobe.granite.license.ProductInfo;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.Workflow;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.adobe.granite.workflow.metadata.SimpleMetaDataMap;
import com.adobe.granite.license.ProductInfoProvider;
import com.day.cq.wcm.webservicesupport.Configuration;
import com.day.cq.wcm.webservicesupport.ConfigurationManager;
import com.cytevik.aem.plugin.impl.contentcheck.rendering.EmbedResourcesHtmlExtractor;
import com.cytevik.aem.plugin.impl.contentcheck.rendering.HtmlResourceRenderer;
import com.cytevik.aem.plugin.impl.token.CytevikTokenRetriever;
import com.day.cq.contentsync.handler.util.RequestResponseFactory;
import com.cytevik.aem.plugin.impl.token.HttpJsonClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.wcm.testing.mock.aem.junit5.AemContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpHost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.osgi.services.HttpClientBuilderFactory;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.engine.SlingRequestProcessor;
import org.apache.sling.servlethelpers.MockRequestPathInfo;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.osgi.framework.Version;

/**
 * What the tests hand in for AEM: a ConfigurationManager over /etc/cloudservices, product info,
 * and HTTP clients that reach a small server of the test instead of the Cytevik API.
 */
public final class TestSupport {

    private TestSupport() {}

    /** A server on localhost answering by request path; each answer is (status, body). */
    public static final class TestServer implements AutoCloseable {
        /**
         * The handler runs on the server's thread while tests add routes, so routes live in a
         * concurrent map. Each function returns {status, body}.
         */
        public final Map<String, Function<HttpExchange, Object[]>> routes = new ConcurrentHashMap<>();
        /**
         * Each entry is the method and full URI, including the query, for example "GET
         * /auth/token?cms=AEM-6.5.21".
         */
        public final List<String> requests = new ArrayList<>();
        private final HttpServer server;

        public TestServer() throws IOException {
            // Port 0 lets the system choose a free port, which url and clientFactory read back
            // later.
            server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", exchange -> {
                final String path = exchange.getRequestURI().getPath();
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                // A path without a route gets 404 with "{}".
                final Object[] answer = routes.getOrDefault(path, e -> new Object[] {404, "{}"}).apply(exchange);
                // The body is any object as String.valueOf text in UTF-8. The status must be an
                // Integer, or the cast below throws ClassCastException.
                final byte[] body = String.valueOf(answer[1]).getBytes(StandardCharsets.UTF_8);
                // The declared length is the byte count of the body. For an empty body, 0 makes
                // the server fall back to chunked encoding.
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
            // The route planner ignores the target, so every request, even one to an https URL of
            // another host, reaches this server over plain HTTP.
            return () -> HttpClientBuilder.create().setRoutePlanner((target, request, context) -> new HttpRoute(local));
        }

        @Override
        public void close() {
            // Stops the server without waiting for exchanges still in progress.
            server.stop(0);
        }
    }

    public static Configuration configuration(final Resource page) {
        final Configuration configuration = mock(Configuration.class);
        when(configuration.getPath()).thenReturn(page.getPath());
        // get(name, default) reads the property from the page's jcr:content, falling back to the
        // default. A page without jcr:content throws NullPointerException.
        when(configuration.get(anyString(), any())).thenAnswer(invocation ->
                page.getChild("jcr:content").getValueMap().get(invocation.getArgument(0), invocation.<Object>getArgument(1)));
        return configuration;
    }

    static ConfigurationManager configurationManager(final ResourceResolver resolver) {
        final ConfigurationManager manager = mock(ConfigurationManager.class);
        // getConfiguration(service, paths) answers the first path under
        // /etc/cloudservices/<service>/ that exists, or null if none does. For example, "cytevik"
        // with {"/etc/cloudservices/cytevik/site"} gives the site configuration.
        when(manager.getConfiguration(anyString(), any(String[].class))).thenAnswer(invocation -> Arrays
                .stream((String[]) invocation.getArgument(1))
                .filter(path -> path.startsWith("/etc/cloudservices/" + invocation.getArgument(0) + "/"))
                .map(resolver::getResource).filter(Objects::nonNull)
                .map(TestSupport::configuration).findFirst().orElse(null));
        // getConfigurations(root) lists the root's children that have jcr:content. The root itself
        // must exist.
        when(manager.getConfigurations(anyString())).thenAnswer(invocation -> StreamSupport
                .stream(resolver.getResource((String) invocation.getArgument(0)).getChildren().spliterator(), false)
                .filter(child -> child.getChild("jcr:content") != null).map(TestSupport::configuration).collect(Collectors.toList()).iterator());
        return manager;
    }

    public static void registerProductInfo(final AemContext context) {
        final ProductInfo productInfo = mock(ProductInfo.class);
        when(productInfo.getShortName()).thenReturn("AEM");
        // AEM 6.5.21 is what appears as cms=AEM-6.5.21 in the token URL the tests expect.
        when(productInfo.getVersion()).thenReturn(new Version(6, 5, 21));
        context.registerService(ProductInfoProvider.class, () -> productInfo);
    }

    /** Registers CytevikServiceImpl and what it needs, with the given service configuration. */
    public static CytevikServiceImpl registerCytevikService(final AemContext context, final TestServer server, final Object... configuration) {
        // With this adapter, adaptTo(ConfigurationManager) on a resolver gives a manager that
        // reads through that same resolver.
        context.registerAdapter(ResourceResolver.class, ConfigurationManager.class,
                (Function<ResourceResolver, ConfigurationManager>) TestSupport::configurationManager);
        registerProductInfo(context);
        // The token retriever's HTTP clients come from the test server, not from the network.
        context.registerService(HttpClientBuilderFactory.class, server.clientFactory());
        context.registerInjectActivateService(CytevikServiceResourceResolverProvider.class);
        context.registerInjectActivateService(CloudConfigurationRetriever.class);
        context.registerInjectActivateService(HttpJsonClient.class);
        context.registerInjectActivateService(CytevikTokenRetriever.class);
        // The service is registered last, so every reference is already present. The configuration
        // is given as alternating property names and values.
        return context.registerInjectActivateService(CytevikServiceImpl.class, configuration);
    }

    /**
     * Renders in-process as the program's HtmlResourceRenderer expects from AEM: files as they are,
     * a page as its "head" property and its components, each through the COMPONENT-scope filters.
     */
    public static void registerRenderer(final AemContext context) {
        context.registerService(SlingRequestProcessor.class, (request, response, resolver) -> {
            // The page or file is found from the request's path info.
            final Resource resource = resolver.resolve(request.getPathInfo());
            final Resource content = resource.getChild("jcr:content");
            if (resource.isResourceType("nt:file")) {
                // A file is answered with its jcr:data bytes copied unchanged. The file must have
                // jcr:content with data.
                try (InputStream data = content.getValueMap().get("jcr:data", InputStream.class)) {
                    data.transferTo(response.getOutputStream());
                }
            } else if (content != null) {
                // A page is rendered as its head property followed by the output of each child of
                // jcr:content, in order.
                final StringBuilder html = new StringBuilder("<html><head>").append(content.getValueMap().get("head", ""))
                        .append("</head><body>");
                for (Resource component : content.getChildren()) {
                    // Each component gets its own request, with a copy of the outer parameters and
                    // the html extension.
                    final MockSlingHttpServletRequest componentRequest = new MockSlingHttpServletRequest(resolver, context.bundleContext());
                    componentRequest.setResource(component);
                    componentRequest.setParameterMap(new HashMap<>(request.getParameterMap()));
                    ((MockRequestPathInfo) componentRequest.getRequestPathInfo()).setExtension("html");
                    // The innermost step writes the component's text property.
                    FilterChain chain = (rq, rs) -> rs.getWriter().write(component.getValueMap().get("text", ""));
                    for (Filter filter : context.getServices(Filter.class, "(sling.filter.scope=COMPONENT)")) {
                        final FilterChain next = chain;
                        // Each filter wraps the chain built so far, so the filter listed last runs
                        // first.
                        chain = (rq, rs) -> filter.doFilter(rq, rs, next);
                    }
                    final MockSlingHttpServletResponse componentResponse = new MockSlingHttpServletResponse();
                    chain.doFilter(componentRequest, componentResponse);
                    html.append(componentResponse.getOutputAsString());
                }
                // The page goes out as UTF-8 bytes. A resource that is neither a file nor has
                // jcr:content produces no output.
                response.getOutputStream().write(html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        final RequestResponseFactory factory = mock(RequestResponseFactory.class);
        // The mocked response writes each byte straight into the stream passed to createResponse,
        // so the renderer's output lands in the caller's stream.
        when(factory.createResponse(any())).thenAnswer(invocation -> {
            final OutputStream out = invocation.getArgument(0);
            final HttpServletResponse response = mock(HttpServletResponse.class);
            when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
                @Override
                public void write(final int b) throws IOException {
                    out.write(b);
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setWriteListener(final WriteListener writeListener) {}
            });
            return response;
        });
        context.registerService(RequestResponseFactory.class, factory);
        // The provider is only registered if registerCytevikService has not already done so.
        if (context.getService(CytevikServiceResourceResolverProvider.class) == null) {
            context.registerInjectActivateService(CytevikServiceResourceResolverProvider.class);
        }
        // The extractor is registered before the renderer so that it is there when the renderer is
        // injected.
        context.registerInjectActivateService(EmbedResourcesHtmlExtractor.class);
        context.registerInjectActivateService(HtmlResourceRenderer.class);
    }

    /** A work item of a workflow on the payload, whose session reads with the context's resolver. */
    public static WorkItem workItem(final AemContext context, final String payloadType, final String payload) {
        final WorkflowData data = mock(WorkflowData.class);
        when(data.getPayloadType()).thenReturn(payloadType);
        when(data.getPayload()).thenReturn(payload);
        // A real SimpleMetaDataMap is used here, so whatever a step stores in the metadata can be
        // read back.
        final MetaDataMap metaData = new SimpleMetaDataMap();
        when(data.getMetaDataMap()).thenReturn(metaData);
        final Workflow workflow = mock(Workflow.class);
        when(workflow.getWorkflowData()).thenReturn(data);
        final WorkItem item = mock(WorkItem.class);
        when(item.getWorkflowData()).thenReturn(data);
        when(item.getWorkflow()).thenReturn(workflow);
        return item;
    }

    public static WorkflowSession session(final AemContext context) {
        final WorkflowSession session = mock(WorkflowSession.class);
        // The session adapts to the context's resolver, so workflow steps read the same repository
        // as the test.
        when(session.adaptTo(ResourceResolver.class)).thenReturn(context.resourceResolver());
        return session;
    }

    /** Step arguments holding the given verification entries, as the dialog save stores them. */
    public static MetaDataMap verification(final String... entries) {
        final MetaDataMap arguments = new SimpleMetaDataMap();
        // The entries go under the "combinedVerificationConfiguration" key.
        arguments.put("combinedVerificationConfiguration", entries);
        return arguments;
    }

    /** A site under /content/site configured through cq:cloudserviceconfigs, /content/other by activePaths. */
    public static void loadSite(final AemContext context) {
        // The parent page holds two configurations: "site", with credentials and both flags on,
        // and "other", which applies to /content/other through activePaths. /content/site/en
        // inherits the site configuration, and /content/plain has none.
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

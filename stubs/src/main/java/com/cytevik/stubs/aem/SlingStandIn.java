/*
 * STAND-IN for Sling's request handling in AEM. Not part of the product: it dispatches a request
 * through the registered filters to the servlet Sling would pick, or renders the resource plainly
 * (a page from its properties and components, an nt:file as it is), and writes POSTs as Sling's
 * POST servlet does. It also serves as SlingRequestProcessor and RequestResponseFactory.
 */
package com.cytevik.stubs.aem;

import com.adobe.granite.ui.components.ds.DataSource;
import com.day.cq.contentsync.handler.util.RequestResponseFactory;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.engine.SlingRequestProcessor;
import org.apache.sling.servlethelpers.MockRequestPathInfo;
import org.apache.sling.servlets.post.Modification;
import org.apache.sling.servlets.post.SlingPostProcessor;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

final class SlingStandIn implements SlingRequestProcessor, RequestResponseFactory {

    private final BundleContext bundleContext;

    SlingStandIn(final BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /** A request for the path, split into resource, selectors, extension and suffix as Sling does. */
    MockSlingHttpServletRequest request(final ResourceResolver resolver, final String method, final String path,
                                        final Map<String, Object> parameters) {
        final MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(resolver, bundleContext);
        request.setMethod(method);
        request.setParameterMap(parameters);
        final Resource resource = resolver.resolve(path);
        request.setResource(resource);
        String info = ResourceUtil.isNonExistingResource(resource) ? ""
                : StringUtils.defaultString(resource.getResourceMetadata().getResolutionPathInfo());
        final MockRequestPathInfo pathInfo = (MockRequestPathInfo) request.getRequestPathInfo();
        pathInfo.setResourcePath(resource.getPath());
        if (info.contains("/")) {
            pathInfo.setSuffix(info.substring(info.indexOf('/')));
            info = info.substring(0, info.indexOf('/'));
        }
        if (info.startsWith(".")) {
            final String[] parts = info.substring(1).split("\\.");
            pathInfo.setExtension(parts[parts.length - 1]);
            if (parts.length > 1) {
                pathInfo.setSelectorString(String.join(".", Arrays.copyOf(parts, parts.length - 1)));
            }
        }
        return request;
    }

    /** The REQUEST-scope filters, then the servlet or the plain rendering. */
    void process(final SlingHttpServletRequest request, final ServletResponse response) throws IOException, ServletException {
        // Unlike Sling, where a filter with no sling.filter.scope counts as REQUEST scope, a
        // filter here joins a chain only if its scope property lists the scope asked for; a filter
        // with no sling.filter.pattern matches every path.
        chain(filters("REQUEST", request.getResource().getPath()), this::serve).doFilter(request, response);
    }

    private void serve(final ServletRequest servletRequest, final ServletResponse response) throws IOException, ServletException {
        final SlingHttpServletRequest request = (SlingHttpServletRequest) servletRequest;
        final Servlet servlet = servlet(request);
        final Resource resource = request.getResource();
        if (servlet != null) {
            servlet.service(request, response);
        } else if (ResourceUtil.isNonExistingResource(resource)) {
            ((HttpServletResponse) response).sendError(404, "Not found: " + resource.getPath());
        } else if (resource.isResourceType("nt:file")) {
            final ValueMap file = resource.getChild("jcr:content").getValueMap();
            response.setContentType(file.get("jcr:mimeType", "application/octet-stream"));
            try (InputStream data = file.get("jcr:data", InputStream.class)) {
                data.transferTo(response.getOutputStream());
            }
        } else if (resource.getChild("jcr:content") != null) {
            renderPage(request, response);
        } else if (dataSourceModel(resource) != null) {
            dataSource(request, response, dataSourceModel(resource));
        } else {
            // Any other resource answers as JSON whatever its extension, whereas Sling's default
            // GET servlet renders JSON only for the .json extension.
            response.setContentType("application/json");
            response.getWriter().write(new Gson().toJson(new HashMap<>(resource.getValueMap())));
        }
    }

    /** A page as plain HTML: title, stylesheets and scripts from its properties, then its components. */
    private void renderPage(final SlingHttpServletRequest request, final ServletResponse response) throws IOException, ServletException {
        final Resource content = request.getResource().getChild("jcr:content");
        final ValueMap properties = content.getValueMap();
        final StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html lang=\"")
                .append(properties.get("jcr:language", "en")).append("\">\n<head>\n<meta charset=\"utf-8\">\n<title>")
                .append(properties.get("jcr:title", "")).append("</title>\n");
        if (properties.containsKey("jcr:description")) {
            html.append("<meta name=\"description\" content=\"").append(properties.get("jcr:description", "")).append("\">\n");
        }
        for (String stylesheet : properties.get("stylesheets", new String[0])) {
            html.append("<link rel=\"stylesheet\" href=\"").append(stylesheet).append("\">\n");
        }
        for (String script : properties.get("scripts", new String[0])) {
            html.append("<script src=\"").append(script).append("\"></script>\n");
        }
        html.append("</head>\n<body>\n");
        for (Resource component : content.getChildren()) {
            html.append(include(request, component));
        }
        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(html.append("</body>\n</html>\n").toString());
    }

    /** One component, rendered through the COMPONENT-scope filters that match its path. */
    private String include(final SlingHttpServletRequest parent, final Resource component) throws IOException, ServletException {
        final MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(parent.getResourceResolver(), bundleContext);
        request.setParameterMap(new HashMap<>(parent.getParameterMap()));
        request.setResource(component);
        ((MockRequestPathInfo) request.getRequestPathInfo()).setResourcePath(component.getPath());
        ((MockRequestPathInfo) request.getRequestPathInfo()).setExtension("html");
        final MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
        // Each component renders as a div with its title, its text property and its children, and
        // never goes through a servlet or script as a Sling include would.
        chain(filters("COMPONENT", component.getPath()), (rq, rs) -> {
            final ValueMap properties = component.getValueMap();
            final StringBuilder html = new StringBuilder("<div class=\"")
                    .append(StringUtils.substringAfterLast("/" + component.getResourceType(), "/")).append("\">");
            if (properties.containsKey("jcr:title")) {
                html.append("<h2>").append(properties.get("jcr:title", "")).append("</h2>");
            }
            html.append(properties.get("text", ""));
            for (Resource child : component.getChildren()) {
                html.append(include(parent, child));
            }
            rs.getWriter().write(html.append("</div>\n").toString());
        }).doFilter(request, response);
        return response.getOutputAsString();
    }

    /** The model a datasource node's script names (its "use" property), or null. */
    private static String dataSourceModel(final Resource resource) {
        final Resource script = resource.getResourceResolver().getResource("/apps/" + resource.getResourceType());
        return script == null ? null : script.getValueMap().get("use", String.class);
    }

    /** Adapts the request to the model the datasource script names and answers the items it set. */
    private void dataSource(final SlingHttpServletRequest request, final ServletResponse response, final String model) throws IOException {
        try {
            request.adaptTo(Class.forName(model));
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
        final JsonArray items = new JsonArray();
        final DataSource dataSource = (DataSource) request.getAttribute(DataSource.class.getName());
        if (dataSource != null) {
            dataSource.iterator().forEachRemaining(item -> items.add(json(item)));
        }
        response.setContentType("application/json");
        response.getWriter().write(new Gson().toJson(items));
    }

    private static JsonObject json(final Resource resource) {
        final JsonObject json = new JsonObject();
        json.addProperty("path", resource.getPath());
        json.addProperty("resourceType", resource.getResourceType());
        json.add("properties", new Gson().toJsonTree(new HashMap<>(resource.getValueMap())));
        final JsonArray children = new JsonArray();
        resource.listChildren().forEachRemaining(child -> children.add(json(child)));
        json.add("children", children);
        return json;
    }

    /** Writes the posted properties (./ names relative to the resource), then runs every SlingPostProcessor. */
    String post(final ResourceResolver resolver, final String path, final Map<String, Object> parameters) throws Exception {
        final Resource target = ResourceUtil.getOrCreateResource(resolver, path, "nt:unstructured", "nt:unstructured", false);
        final List<Modification> modifications = new ArrayList<>();
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
            // Only ':' operation parameters are skipped, so names with @ suffixes such as
            // @TypeHint are written as plain properties, whereas Sling's POST servlet treats them
            // as directives.
            if (parameter.getKey().startsWith(":")) {
                continue;
            }
            final String propertyPath = target.getPath() + "/" + StringUtils.removeStart(parameter.getKey(), "./");
            final String parentPath = StringUtils.substringBeforeLast(propertyPath, "/");
            if (resolver.getResource(parentPath) == null) {
                modifications.add(Modification.onCreated(parentPath));
            }
            final String[] values = (String[]) parameter.getValue();
            ResourceUtil.getOrCreateResource(resolver, parentPath, "nt:unstructured", "nt:unstructured", false)
                    .adaptTo(ModifiableValueMap.class)
                    .put(StringUtils.substringAfterLast(propertyPath, "/"), values.length == 1 ? values[0] : values);
            modifications.add(Modification.onModified(propertyPath));
        }
        final MockSlingHttpServletRequest request = request(resolver, "POST", target.getPath(), parameters);
        for (SlingPostProcessor processor : services(SlingPostProcessor.class, null)) {
            processor.process(request, modifications);
        }
        resolver.commit();
        // Answers only a JSON list of the changes and not the status response that Sling's POST
        // servlet sends.
        return new Gson().toJson(modifications.stream()
                .map(m -> Map.of("type", m.getType().toString(), "source", m.getSource())).collect(Collectors.toList()));
    }

    /** The servlet Sling would pick: by path, else by resource type with selectors, extension and method. */
    private Servlet servlet(final SlingHttpServletRequest request) {
        final String type = request.getResource().getResourceType();
        final String selectors = StringUtils.defaultString(request.getRequestPathInfo().getSelectorString());
        final String extension = request.getRequestPathInfo().getExtension();
        Servlet best = null;
        int bestScore = 0;
        for (ServiceReference<Servlet> reference : references(Servlet.class, null)) {
            int score = 0;
            if (values(reference, "sling.servlet.paths").contains(request.getResource().getPath())) {
                score = 10;
            } else if (values(reference, "sling.servlet.resourceTypes").contains(type)
                    && matches(values(reference, "sling.servlet.methods"), request.getMethod())
                    && matches(values(reference, "sling.servlet.extensions"), extension)) {
                final List<String> servletSelectors = values(reference, "sling.servlet.selectors");
                score = servletSelectors.contains(selectors) ? 3 : servletSelectors.isEmpty() ? 1 : 0;
            }
            if (score > bestScore) {
                best = bundleContext.getService(reference);
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * An empty method list matches any method, whereas Sling gives a resourceTypes servlet that
     * has no sling.servlet.methods only GET and HEAD.
     */
    private static boolean matches(final List<String> allowed, final String value) {
        return allowed.isEmpty() || allowed.contains(value);
    }

    private List<Filter> filters(final String scope, final String path) {
        return references(Filter.class, null).stream()
                .filter(reference -> values(reference, "sling.filter.scope").contains(scope))
                .filter(reference -> values(reference, "sling.filter.pattern").stream().allMatch(path::matches))
                .sorted(Comparator.comparing((ServiceReference<Filter> reference) ->
                        (Integer) Objects.requireNonNullElse(reference.getProperty(Constants.SERVICE_RANKING), 0)).reversed())
                .map(bundleContext::getService)
                .collect(Collectors.toList());
    }

    private static FilterChain chain(final List<Filter> filters, final FilterChain last) {
        FilterChain chain = last;
        for (int index = filters.size() - 1; index >= 0; index--) {
            final Filter filter = filters.get(index);
            final FilterChain next = chain;
            chain = (request, response) -> filter.doFilter(request, response, next);
        }
        return chain;
    }

    <T> List<T> services(final Class<T> type, final String filter) {
        return references(type, filter).stream().map(bundleContext::getService).collect(Collectors.toList());
    }

    private <T> List<ServiceReference<T>> references(final Class<T> type, final String filter) {
        try {
            return new ArrayList<>(bundleContext.getServiceReferences(type, filter));
        } catch (InvalidSyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static List<String> values(final ServiceReference<?> reference, final String name) {
        final Object value = reference.getProperty(name);
        if (value == null) {
            return Collections.emptyList();
        }
        return value instanceof String[] ? Arrays.asList((String[]) value) : Collections.singletonList(String.valueOf(value));
    }

    @Override
    public void processRequest(final HttpServletRequest request, final HttpServletResponse response, final ResourceResolver resolver)
            throws ServletException, IOException {
        final MockSlingHttpServletRequest slingRequest = request(resolver, request.getMethod(), request.getPathInfo(),
                new HashMap<>(request.getParameterMap()));
        Collections.list(request.getAttributeNames()).forEach(name -> slingRequest.setAttribute(name, request.getAttribute(name)));
        final MockSlingHttpServletResponse slingResponse = new MockSlingHttpServletResponse();
        process(slingRequest, slingResponse);
        // Only status, content type and body are copied back, so headers set by filters or
        // servlets are dropped, whereas Sling writes them straight into the given response.
        response.setStatus(slingResponse.getStatus());
        response.setContentType(slingResponse.getContentType());
        response.getOutputStream().write(slingResponse.getOutput());
    }

    @Override
    public HttpServletResponse createResponse(final OutputStream out) {
        return new HttpServletResponseWrapper(new MockSlingHttpServletResponse()) {
            @Override
            public ServletOutputStream getOutputStream() {
                return new ServletOutputStream() {
                    @Override
                    public void write(final int b) throws IOException {
                        out.write(b);
                    }

                    @Override
                    public void write(final byte[] bytes, final int offset, final int length) throws IOException {
                        out.write(bytes, offset, length);
                    }

                    @Override
                    public boolean isReady() {
                        return true;
                    }

                    @Override
                    public void setWriteListener(final WriteListener listener) {}
                };
            }

            @Override
            public PrintWriter getWriter() {
                return new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8), true);
            }
        };
    }

    @Override
    public HttpServletRequest createRequest(final String method, final String uri) {
        // Both createRequest overloads and getMD5 always throw here, where AEM's factory returns a
        // request or a digest.
        throw new UnsupportedOperationException("createRequest is not used by the bundles");
    }

    @Override
    public HttpServletRequest createRequest(final String method, final String uri, final Map<String, Object> params) {
        throw new UnsupportedOperationException("createRequest is not used by the bundles");
    }

    @Override
    public String getMD5(final HttpServletResponse response) {
        throw new UnsupportedOperationException("getMD5 is not used by the bundles");
    }
}

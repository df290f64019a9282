/*
 * Sling component-level filter for paths under /content/ that rewrites the markup of each matching
 * include. For requests with the "html" extension and a non-empty "dofunkythings" parameter,
 * doFilter swaps in a BufferingResponseWrapper and lets the chain write into its in-memory buffer.
 * Once the chain returns, the buffer is parsed with HtmlDocumentImpl, the resource path is set as
 * data-si-resource-path on the root element, and the result is written to the real response. All
 * other requests, including non-Sling ones, pass through untouched.
 */
package com.cytevik.aem.plugin.impl.contentcheck.rendering;

import com.cytevik.aem.plugin.contentcheck.rendering.HtmlDocument;
import com.cytevik.aem.plugin.impl.util.Sanitizer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.request.RequestPathInfo;
import org.apache.sling.api.wrappers.SlingHttpServletResponseWrapper;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REQUIRE means the filter is only activated when a configuration for it exists. COMPONENT scope
 * makes it run around every component include under /content/, not just once per page request.
 */
@Component(
        service = Filter.class,
        configurationPolicy = ConfigurationPolicy.REQUIRE,
        property = {"sling.filter.pattern=/content/.*", "sling.filter.scope=COMPONENT"})
public class ContentRenderFilter implements Filter {
    private static final Logger LOG = LoggerFactory.getLogger(ContentRenderFilter.class);

    @Override
    public void init(final FilterConfig filterConfig) throws ServletException {}

    @Override
    public void doFilter(
            final ServletRequest request,
            final ServletResponse response,
            final FilterChain chain)
            throws IOException, ServletException {
        // Both casts below need Sling types, so plain servlet requests or responses go down the
        // chain unchanged.
        if (!(request instanceof SlingHttpServletRequest)) {
            chain.doFilter(request, response);
            return;
        }
        if (!(response instanceof SlingHttpServletResponse)) {
            chain.doFilter(request, response);
            return;
        }

        SlingHttpServletRequest slingHttpServletRequest = (SlingHttpServletRequest) request;
        SlingHttpServletResponse slingHttpServletResponse = (SlingHttpServletResponse) response;

        if (shouldProcess(slingHttpServletRequest)) {
            LOG.debug(
                    "Handling resource '{}', selectors='{}', resourceType='{}'",
                    slingHttpServletRequest.getResource().getPath(),
                    slingHttpServletRequest.getRequestPathInfo().getSelectors(),
                    slingHttpServletRequest.getResource().getResourceType());
            // The wrapper captures everything the rest of the chain writes, so nothing reaches the
            // client until getWrappedContent runs.
            BufferingResponseWrapper responseWrapper =
                    new BufferingResponseWrapper(
                            slingHttpServletRequest.getResource().getPath(),
                            slingHttpServletResponse);
            chain.doFilter(request, responseWrapper);
            // This must come after chain.doFilter returns, because only then does the buffer hold
            // the component's complete output.
            response.getWriter().write(responseWrapper.getWrappedContent());
        } else {
            LOG.trace("Not processing {}", slingHttpServletRequest.getResource().getPath());
            chain.doFilter(request, response);
        }
    }

    // Both conditions must hold, for example "page.html?dofunkythings=true". A ".json" request
    // returns false before the parameter is checked.
    private boolean shouldProcess(final SlingHttpServletRequest slingHttpServletRequest) {
        RequestPathInfo requestPathInfo = slingHttpServletRequest.getRequestPathInfo();
        String extension =
                Sanitizer.path(requestPathInfo.getExtension());
        if (!"html".equals(extension)) {
            LOG.debug("Skipping processing of non html extension request: {}", extension);
            return false;
        }

        // HtmlResourceRenderer puts "dofunkythings=true" on its internal render requests, which is
        // how those renders get processed here.
        return StringUtils.isNotEmpty(slingHttpServletRequest.getParameter("dofunkythings"));
    }

    @Override
    public void destroy() {}

    private static class BufferingResponseWrapper extends SlingHttpServletResponseWrapper {
        private static final Logger LOG =
                LoggerFactory.getLogger(BufferingResponseWrapper.class);

        private StringWriter outputBuffer;

        private final String resourcePath;

        public BufferingResponseWrapper(
                final String resourcePath, final SlingHttpServletResponse response) {
            super(response);
            this.outputBuffer = new StringWriter();
            this.resourcePath = resourcePath;
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            // PrintWriter(Writer) adds no buffer of its own, so each write reaches the shared
            // StringWriter at once, even when no flush is called.
            return new PrintWriter(this.outputBuffer);
        }

        public String getWrappedContent() {
            // The output is jsoup's re-serialization of the parsed buffer, not the original bytes.
            // If body has no element child, the attribute is not set and only a warning is logged.
            HtmlDocument doc = new HtmlDocumentImpl(resourcePath, this.outputBuffer.toString());
            LOG.debug("Wrapping content for resource '{}'", resourcePath);
            doc.rootAttr("data-si-resource-path", resourcePath);
            return doc.toString();
        }
    }
}

/*
 * Serves GET requests with the html extension for the content check render resource type. It
 * renders the page named in the request suffix through the injected ResourceRenderer and returns
 * that markup as HTML. A missing suffix, or a render that yields nothing, produces an empty HTML
 * body instead of an error.
 */
package com.cytevik.aem.plugin.impl.contentcheck.rendering;

import com.cytevik.aem.plugin.contentcheck.rendering.ResourceRenderer;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
        service = Servlet.class,
        property = {
                "sling.servlet.resourceTypes=cytevik/plugin/contentcheckrender",
                "sling.servlet.extensions=html",
                "sling.servlet.methods=GET"
        }
)
public class RenderPageForContentCheck extends SlingSafeMethodsServlet {

    private static final Logger LOG = LoggerFactory.getLogger(RenderPageForContentCheck.class);

    private static final long serialVersionUID = 1L;

    // Injected by the OSGi runtime; marked transient so it is left out of the servlet's Java
    // serialization.
    @Reference
    private transient ResourceRenderer resourceRenderer;

    @Override
    protected void doGet(
            @Nonnull final SlingHttpServletRequest request,
            @Nonnull final SlingHttpServletResponse response) throws ServletException, IOException {

        // The suffix carries the page path, e.g. a request to /x.html/content/site/en gives
        // /content/site/en; with no suffix the render is skipped and the body stays empty.
        String pagePath = request.getRequestPathInfo().getSuffix();
        String renderedResource = "";
        if (StringUtils.isNotEmpty(pagePath)) {
            LOG.debug("Rendering {}", pagePath);
            renderedResource = getRenderedResource(pagePath);
        }
        writeResponse(response, renderedResource);
    }

    private String getRenderedResource(String pagePath) {
        // Appends .html so the renderer is asked for the HTML view of the page, e.g.
        // /content/site/en becomes /content/site/en.html; an empty Optional is mapped to an empty
        // string.
        return resourceRenderer.getRenderedResource(pagePath + ".html")
                .orElse("");
    }

    private void writeResponse(SlingHttpServletResponse response, String responseContent) throws IOException {
        response.setContentType("text/html");
        LOG.debug("Writing response, size: {}b", responseContent.length());
        response.getWriter().print(responseContent);
    }

}

/*
 * Answers GET requests for the content check render resource type with the model selector and json
 * extension by writing an empty JSON object, so every such request gets a well-formed JSON body
 * that carries no data.
 */
package com.cytevik.aem.plugin.impl.contentcheck.rendering;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.Servlet;
import javax.servlet.ServletException;

import lombok.extern.slf4j.Slf4j;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;
import org.osgi.service.component.annotations.Component;

@Component(
        service = Servlet.class,
        property = {
                "sling.servlet.resourceTypes=cytevik/plugin/contentcheckrender",
                "sling.servlet.selectors=model",
                "sling.servlet.extensions=json",
                "sling.servlet.methods=GET"
        }
)
@Slf4j
public class RenderModelForContentCheck extends SlingSafeMethodsServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(
            @Nonnull final SlingHttpServletRequest request,
            @Nonnull final SlingHttpServletResponse response) throws ServletException, IOException {

        // The content type is set before the writer is fetched so the body is sent as JSON; the
        // body is always the literal empty object.
        response.setContentType("application/json");
        response.getWriter().print("{}");
    }
}

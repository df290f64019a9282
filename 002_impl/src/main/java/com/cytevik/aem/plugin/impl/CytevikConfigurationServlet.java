/*
 * Serves a JSON view of the Cytevik context configuration for the content path given in the
 * request's path parameter. doGet reads that parameter through getContentPath and cleans it in
 * getCleanedContentPath, which strips one leading editor prefix and then applies the injector
 * cleanup. It then asks the Cytevik service for the configuration of the cleaned path, stores the
 * uncleaned path on the result as its request path and writes the object as JSON.
 */
package com.cytevik.aem.plugin.impl;

import com.google.gson.Gson;
import com.cytevik.aem.plugin.CytevikContextConfiguration;
import com.cytevik.aem.plugin.CytevikService;
import com.cytevik.aem.plugin.impl.injector.InjectorPathCleanup;
import com.cytevik.aem.plugin.impl.util.Sanitizer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles GET requests with selector "config" and extension "json" on the resource type
 * cytevik/plugin/config. With ConfigurationPolicy.REQUIRE, the servlet is not registered until
 * an OSGi configuration exists.
 */
@Component(
        service = Servlet.class,
        property = {
                "sling.servlet.resourceTypes=" + "cytevik/plugin/config",
                "sling.servlet.selectors=" + "config",
                "sling.servlet.extensions=" + "json",
                "sling.servlet.methods=" + "GET"
        },
        configurationPolicy = ConfigurationPolicy.REQUIRE
)
public class CytevikConfigurationServlet extends SlingSafeMethodsServlet {

    private static final Logger LOG = LoggerFactory.getLogger(CytevikConfigurationServlet.class);

    private static final long serialVersionUID = 1L;

    // Name of the request parameter that getContentPath reads.
    static final String PARAM_CONTENT_PATH = "path";

    // Index of the capturing group in PATH_PATTERN that holds the path after any editor prefix.
    private static final int GROUP_CONTENT_PATH = 2;
    // Group 1 may take one leading editor prefix and group 2 keeps the rest. For example,
    // /editor.html/content/site/en.html yields /content/site/en.html, while /content/site has no
    // prefix and comes back whole. The '#' is a literal character here.
    private static final Pattern PATH_PATTERN = Pattern.compile("(/editor\\.html|/cf#|/sites\\.html|/siteadmin#)?(.+)$");

    @Reference
    private transient CytevikService cytevikService;

    @Reference
    private transient InjectorPathCleanup injectorPathCleanup;


    @Override
    protected void doGet(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response)
            throws ServletException, IOException {

        // Content type and UTF-8 encoding are set before the writer is obtained, because the
        // servlet API ignores a character encoding set after getWriter.
        response.setContentType("application/json");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());

        String contentPath = getContentPath(request);
        String cleanedContentPath = getCleanedContentPath(contentPath);

        // The lookup uses the cleaned path, but the request path stored on the result keeps the
        // path as received, prefix included.
        CytevikContextConfiguration contextConfiguration = cytevikService.getContextConfiguration(cleanedContentPath);
        contextConfiguration.setRequestPath(contentPath);

        // If the object is a CytevikContextConfigurationImpl, Gson leaves out its transient
        // authorization field.
        String json = new Gson().toJson(contextConfiguration);

        LOG.debug("Writing config object for path '{}': {}", contentPath, json);
        response.getWriter().write(json);
    }

    // Returns the sanitized path parameter and turns a missing or empty value into the empty
    // string, so later steps never receive null.
    String getContentPath(SlingHttpServletRequest request) {
        String contentPath = Sanitizer.path(request.getParameter(PARAM_CONTENT_PATH));
        if (StringUtils.isEmpty(contentPath)) {
            LOG.debug("Empty path parameter '{}', returning empty path", PARAM_CONTENT_PATH);
            return StringUtils.EMPTY;
        }
        return contentPath;
    }

    String getCleanedContentPath(String contentPath) {
        LOG.debug("Cleaning path '{}'", contentPath);

        String cleanedPath = contentPath;
        // matches() needs the whole input to fit. An empty path does not match because group 2
        // needs at least one character, so it goes to the injector cleanup unchanged.
        Matcher matcher = PATH_PATTERN.matcher(contentPath);
        if (matcher.matches()) {
            cleanedPath = matcher.group(GROUP_CONTENT_PATH);
        }
        // The injector cleanup runs on every path, whether or not an editor prefix was removed.
        cleanedPath = injectorPathCleanup.cleanup(cleanedPath);
        LOG.debug("Cleaned path '{}'->'{}'", contentPath, cleanedPath);
        return cleanedPath;
    }

}

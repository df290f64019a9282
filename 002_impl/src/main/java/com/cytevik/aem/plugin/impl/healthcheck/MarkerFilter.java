package com.cytevik.aem.plugin.impl.healthcheck;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.osgi.service.component.annotations.Component;

/**
 * Starts every response with the cache marker while {@link CacheHealthCheck} asks for it, so the
 * check can tell freshly rendered content from cached content.
 */
@Component(
        service = {Filter.class, MarkerFilter.class},
        property = {"sling.filter.scope=REQUEST"})
public class MarkerFilter implements Filter {

    static final String MARKER = "<!-- Cache marker -->";

    private volatile boolean addMarker;

    public void setAddMarker(final boolean addMarker) {
        this.addMarker = addMarker;
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        if (addMarker) {
            response.getWriter().write(MARKER);
        }
        chain.doFilter(request, response);
    }

    @Override
    public void init(final FilterConfig filterConfig) {}

    @Override
    public void destroy() {}
}

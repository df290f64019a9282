/*
 * Acts as an HTTP request without a client: it has a fixed method, path and parameters, an
 * attribute map that can change, and fixed or empty answers for headers, session, body, security
 * and async. The one path answers getRequestURI, getPathInfo and getRequestURL alike, and the
 * servlet and context paths are empty, so the whole path counts as path info. Parameters are
 * copied once, in order, at construction. Afterwards only the attributes and the character
 * encoding change, and neither map is synchronized.
 */
package com.cytevik.aem.plugin.impl.contentcheck.rendering;

import java.io.BufferedReader;
import java.io.StringReader;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * The internal request HtmlResourceRenderer hands to the SlingRequestProcessor: method, path and
 * parameters as given, attributes that can be set and read, and plain defaults for the rest.
 */
class FakeHttpServletRequest implements HttpServletRequest {

    private final String method;
    private final String path;
    /**
     * A LinkedHashMap keeps the parameter names in the order they were given, which
     * getParameterNames returns.
     */
    private final Map<String, String[]> parameters = new LinkedHashMap<>();
    private final Map<String, Object> attributes = new HashMap<>();
    /**
     * The encoding reports UTF-8 until setCharacterEncoding replaces it. Any value is accepted,
     * including null.
     */
    private String characterEncoding = "UTF-8";

    FakeHttpServletRequest(final String method, final String path, final Map<String, Object> params) {
        this.method = method;
        this.path = path;
        // A String[] value is stored as the same array. Any other value becomes a one-element
        // array of its String.valueOf, so 5 becomes {"5"} and null becomes {"null"}. A null map
        // throws NullPointerException.
        params.forEach((name, value) -> parameters.put(name, value instanceof String[]
                ? (String[]) value : new String[] {String.valueOf(value)}));
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public String getRequestURI() {
        return path;
    }

    @Override
    public String getPathInfo() {
        return path;
    }

    @Override
    public StringBuffer getRequestURL() {
        // The URL holds only the path, with no scheme or host, unlike the scheme, server and port
        // reported below.
        return new StringBuffer(path);
    }

    @Override
    public String getServletPath() {
        // With an empty servlet path, everything after the context lies in the path info.
        return "";
    }

    @Override
    public String getContextPath() {
        return "";
    }

    @Override
    public String getParameter(final String name) {
        final String[] values = parameters.get(name);
        // Returns the first value, or null when the name is missing or its array is empty.
        return values == null || values.length == 0 ? null : values[0];
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }

    @Override
    public String[] getParameterValues(final String name) {
        // Returns the stored array itself, so a caller that changes it changes the parameter.
        return parameters.get(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // This is a read-only view, but it reflects the underlying map.
        return Collections.unmodifiableMap(parameters);
    }

    @Override
    public Object getAttribute(final String name) {
        return attributes.get(name);
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }

    @Override
    public void setAttribute(final String name, final Object value) {
        // Setting null removes the attribute, as the servlet API requires, so getAttribute then
        // returns null.
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    @Override
    public void removeAttribute(final String name) {
        attributes.remove(name);
    }

    @Override
    public String getCharacterEncoding() {
        return characterEncoding;
    }

    @Override
    public void setCharacterEncoding(final String env) {
        characterEncoding = env;
    }

    @Override
    public String getAuthType() {
        return null;
    }

    @Override
    public Cookie[] getCookies() {
        // Returns an empty array rather than null, so callers can loop over it without a null
        // check.
        return new Cookie[0];
    }

    @Override
    public long getDateHeader(final String name) {
        // -1 is the servlet API's answer for an absent date header, and getIntHeader below uses
        // the same convention.
        return -1;
    }

    @Override
    public String getHeader(final String name) {
        // No header is ever present, whatever the name.
        return null;
    }

    @Override
    public Enumeration<String> getHeaders(final String name) {
        return Collections.emptyEnumeration();
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        return Collections.emptyEnumeration();
    }

    @Override
    public int getIntHeader(final String name) {
        return -1;
    }

    @Override
    public String getPathTranslated() {
        return null;
    }

    @Override
    public String getQueryString() {
        return null;
    }

    @Override
    public String getRemoteUser() {
        return null;
    }

    @Override
    public boolean isUserInRole(final String role) {
        return false;
    }

    @Override
    public Principal getUserPrincipal() {
        return null;
    }

    @Override
    public String getRequestedSessionId() {
        return null;
    }

    @Override
    public HttpSession getSession(final boolean create) {
        // Returns no session even when create is true.
        return null;
    }

    @Override
    public HttpSession getSession() {
        return null;
    }

    @Override
    public String changeSessionId() {
        return null;
    }

    @Override
    public boolean isRequestedSessionIdValid() {
        return false;
    }

    @Override
    public boolean isRequestedSessionIdFromCookie() {
        return false;
    }

    @Override
    public boolean isRequestedSessionIdFromURL() {
        return false;
    }

    @Override
    @Deprecated
    public boolean isRequestedSessionIdFromUrl() {
        return false;
    }

    @Override
    public boolean authenticate(final HttpServletResponse response) {
        return false;
    }

    @Override
    public void login(final String username, final String password) {}

    @Override
    public void logout() {}

    @Override
    public Collection<Part> getParts() {
        return Collections.emptyList();
    }

    @Override
    public Part getPart(final String name) {
        return null;
    }

    @Override
    public <T extends HttpUpgradeHandler> T upgrade(final Class<T> handlerClass) {
        return null;
    }

    @Override
    public int getContentLength() {
        // The length is unknown (-1). There is no input stream, while getReader returns an empty
        // reader.
        return -1;
    }

    @Override
    public long getContentLengthLong() {
        return -1;
    }

    @Override
    public String getContentType() {
        return null;
    }

    @Override
    public ServletInputStream getInputStream() {
        return null;
    }

    @Override
    public String getProtocol() {
        // The request reports itself as plain HTTP/1.1 to localhost on port 80 from 127.0.0.1.
        return "HTTP/1.1";
    }

    @Override
    public String getScheme() {
        return "http";
    }

    @Override
    public String getServerName() {
        return "localhost";
    }

    @Override
    public int getServerPort() {
        return 80;
    }

    @Override
    public BufferedReader getReader() {
        return new BufferedReader(new StringReader(""));
    }

    @Override
    public String getRemoteAddr() {
        return "127.0.0.1";
    }

    @Override
    public String getRemoteHost() {
        return "localhost";
    }

    @Override
    public Locale getLocale() {
        // The JVM default locale is both the locale and the only entry of getLocales.
        return Locale.getDefault();
    }

    @Override
    public Enumeration<Locale> getLocales() {
        return Collections.enumeration(Collections.singletonList(Locale.getDefault()));
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public RequestDispatcher getRequestDispatcher(final String path) {
        return null;
    }

    @Override
    @Deprecated
    public String getRealPath(final String path) {
        return null;
    }

    @Override
    public int getRemotePort() {
        // The remote port is 0 because there is no client connection.
        return 0;
    }

    @Override
    public String getLocalName() {
        return "localhost";
    }

    @Override
    public String getLocalAddr() {
        return "127.0.0.1";
    }

    @Override
    public int getLocalPort() {
        return 80;
    }

    @Override
    public ServletContext getServletContext() {
        // There is no servlet context, so callers must not rely on one.
        return null;
    }

    @Override
    public AsyncContext startAsync() {
        // Both startAsync variants throw, which matches isAsyncSupported returning false.
        throw new IllegalStateException("Async is not supported");
    }

    @Override
    public AsyncContext startAsync(final ServletRequest servletRequest, final ServletResponse servletResponse) {
        throw new IllegalStateException("Async is not supported");
    }

    @Override
    public boolean isAsyncStarted() {
        return false;
    }

    @Override
    public boolean isAsyncSupported() {
        return false;
    }

    @Override
    public AsyncContext getAsyncContext() {
        return null;
    }

    @Override
    public DispatcherType getDispatcherType() {
        // Every request is dispatched as an initial REQUEST, never as an include or forward.
        return DispatcherType.REQUEST;
    }
}

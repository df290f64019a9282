package com.cytevik.aem.plugin;

import java.util.Map;

/**
 * Entry point for Cytevik service which decides if passed path in actually configured. Also
 * serves static configuration like token and base url etc.
 */
public interface CytevikService {
    /**
     * @return nullable configured modern UI URL or null.
     */
    String getOverlaySrc();

    /**
     * @return nullable configured toke or null.
     */
    String getToken();

    String getAccessTokenRequestUrl();

    /**
     * Looks up for configuration with context path if it exists then configuration is returned. Configured context paths
     * can be a parent of requested one to expand with descendants.
     *
     * @param contextPath unique context path to site context.
     * @return all defined configuration or empty object in never null.
     */
    CytevikContextConfiguration getContextConfiguration(String contextPath);

    /**
     * A list of additional HTTP headers parsed during configuration. Each header may be passed as:
     * <header-name>:::<header-value>
     * where three colons ":::" separator is used to make it easy to config via JSON format in Felix console OSGi UI.
     * Such headers will be sent in all remote HTTP requests (publish, unpublish generate-key, content check etc).
     *
     * @return read only map of key, value pairs. Both key and value are validated and both of their
     * length is at least 1. Empty map if there are no valid headers.
     */
    Map<String, String> getAdditionalHttpHeaders();

    /**
     * Both timeouts are in milliseconds: connect bounds opening the connection, socket bounds
     * waiting for data.
     */
    int getConnectTimeoutInMillis();
    int getSocketTimeoutInMillis();

    /**
     * Service-wide flag; each context configuration also carries its own universal editor setting.
     */
    boolean isUniversalEditorEnabled();

}

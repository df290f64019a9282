package com.cytevik.aem.plugin.impl.healthcheck.core;

/**
 * Health check core interface
 */
public interface HealthCheck {

    /**
     * Execute health check
     *
     * @return see {@link Result}
     */
    Result execute();

}

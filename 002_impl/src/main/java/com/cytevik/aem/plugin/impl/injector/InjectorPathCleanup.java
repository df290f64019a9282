package com.cytevik.aem.plugin.impl.injector;

/**
 * Path cleanup utility
 */
public interface InjectorPathCleanup {

    /**
     * Cleanup path from selectors
     *
     * @param path    to cleanup
     * @return        cleaned path
     */
    String cleanup(String path);

}

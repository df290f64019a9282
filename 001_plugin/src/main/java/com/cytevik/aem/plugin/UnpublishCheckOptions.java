package com.cytevik.aem.plugin;

/**
 * To configure how to check unpublish status of page
 */
public interface UnpublishCheckOptions {

}

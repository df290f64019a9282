package com.cytevik.aem.plugin.contentcheck;

/**
 * To configure how to call the check-api endpoint
 */
public interface ContentCheckOptions {
}

/**
 * Sets the OSGi semantic version for the contentcheck package.
 */
@Version("2.0.6")
package com.cytevik.aem.plugin.contentcheck;

import org.osgi.annotation.versioning.Version;

/*
 * OSGi metatype definition holding the two endpoints the content check service calls: one for
 * submitting HTML and one pattern for fetching a result. The service reads both on each call, so
 * edited values apply without a restart.
 */
package com.cytevik.aem.plugin.impl.contentcheck;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition(name = "Cytevik :: AEM Plugin :: Cytevik Content Check configuration",
        description = "Cytevik Content Check configuration")
public @interface ContentCheckServiceConfiguration {

    String CONTENT_CHECK_URL_DEFAULT = "https://api.cytevik.com/v2/content/check";
    /**
     * The single %d is filled in by String.format with the long check id, so id 42 yields a path
     * ending in "/checks/42/summary"; the pattern must keep exactly one integer placeholder.
     */
    String CONTENT_CHECK_RESULT_URL_DEFAULT = "https://api.cytevik.com/v2/content/checks/%d/summary";

    @AttributeDefinition(name = "Cytevik content check url",
            description = "Default value: " + CONTENT_CHECK_URL_DEFAULT)
    String contentCheckUrl() default CONTENT_CHECK_URL_DEFAULT;

    @AttributeDefinition(name = "Cytevik content check result url pattern",
            description = "Default value: " + CONTENT_CHECK_RESULT_URL_DEFAULT)
    String contentCheckResultUrl() default CONTENT_CHECK_RESULT_URL_DEFAULT;
}

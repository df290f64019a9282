/*
 * OSGi metatype settings holding a single switch, isEnabled, which is off by default, so a
 * processor can be disabled while its configuration is kept.
 */
package com.cytevik.aem.plugin.impl.contentcheck.rendering;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition(
        name = "Cytevik :: AEM Plugin :: HtmlProcessor :: ExternalizeResourceHtmlProcessorConfiguration"
)
public @interface ExternalizeResourceHtmlProcessorConfiguration {

    @AttributeDefinition(description = "Allows to disable this processor while still keeping all configuration.")
    boolean isEnabled() default false;
}

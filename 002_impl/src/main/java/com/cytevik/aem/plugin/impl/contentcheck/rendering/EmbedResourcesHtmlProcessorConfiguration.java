/*
 * OSGi metatype settings for EmbedResourcesHtmlExtractor. Blocklist prefixes keep matching href or
 * src values from being inlined, and resourcesForRenderer prefixes select the paths fetched by
 * rendering instead of from jcr:data.
 */
package com.cytevik.aem.plugin.impl.contentcheck.rendering;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition(
        name = "Cytevik :: AEM Plugin :: HtmlProcessor :: EmbedResourcesHtmlProcessorConfiguration"
)
public @interface EmbedResourcesHtmlProcessorConfiguration {

    @AttributeDefinition(description = "Add resource paths here to be skipped from in-lining. Matching of these paths is performed via StringUtils.startsWith. ")
    String[] blocklist() default {"/etc/cloudsettings.kernel.js", "//"};

    @AttributeDefinition(description = "Add resource paths here to in-lined using the renderer. Use this for client library proxy cases as they are only virtual. ")
    String[] resourcesForRenderer() default {"/etc.clientlibs"};
}

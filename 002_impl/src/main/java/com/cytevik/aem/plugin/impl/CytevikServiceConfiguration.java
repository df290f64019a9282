/*
 * Declares the OSGi metatype for the Cytevik service, where each method is one configurable
 * attribute whose default usually comes from a constant declared alongside it. Fields in an
 * annotation type are implicitly public static final compile-time constants. That lets one
 * constant serve as the annotation default and also be concatenated into the attribute's
 * description text.
 */
package com.cytevik.aem.plugin.impl;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.AttributeType;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

/**
 * OSGi metatype definition for the Cytevik service. The constants let each attribute
 * description quote its own default value.
 */
@ObjectClassDefinition(
        name = "Cytevik :: AEM Plugin :: Cytevik Service configuration",
        description = "Cytevik Service configuration"
)
public @interface CytevikServiceConfiguration {

    String OVERLAY_SRC_DEFAULT = "https://cdn.cytevik.net/cms/overlay-v1.js";
    String NEW_OVERLAY_SRC_DEFAULT = "https://cdn.cytevik.net/cms/overlay-latest.js";
    /**
     * XF_OVERLAY_SRC_DEFAULT and NEW_OVERLAY_SRC_DEFAULT hold the same value, while
     * OVERLAY_SRC_DEFAULT differs. Changing a constant updates both the default and the
     * description of its attribute.
     */
    String XF_OVERLAY_SRC_DEFAULT = "https://cdn.cytevik.net/cms/overlay-latest.js";
    String SERVICE_NAME_DEFAULT = "cytevik";
    String GLOBAL_CONFIG_PATH_DEFAULT = "/conf/global/settings/cytevik";
    /**
     * Timeouts are in milliseconds: 5000 gives five seconds to connect and 10000 gives ten seconds
     * for the socket.
     */
    int CONNECT_TIMEOUT_DEFAULT = 5000;
    int SOCKET_TIMEOUT_DEFAULT = 10000;

    /**
     * False means the new UI version stays enabled unless the toggle is switched on.
     */
    boolean DISABLE_NEW_UI_VERSION_DEFAULT = false;

    @AttributeDefinition(
            name = "Cytevik overlay script src",
            description = "Cytevik overlay script source (old), default value " + OVERLAY_SRC_DEFAULT
    )
    String overlaySrc() default OVERLAY_SRC_DEFAULT;

    @AttributeDefinition(
            name = "Cytevik XF overlay script src",
            description = "Cytevik XF overlay script source, default value " + XF_OVERLAY_SRC_DEFAULT
    )
    String xfOverlaySrc() default XF_OVERLAY_SRC_DEFAULT;

    @AttributeDefinition(
            name = "New Cytevik overlay script src",
            description = "Cytevik overlay script source (new), default value " + NEW_OVERLAY_SRC_DEFAULT
    )
    String newOverlaySrc() default NEW_OVERLAY_SRC_DEFAULT;

    @AttributeDefinition(
            name = "Cytevik cloud service name",
            description = "Cytevik cloud service name, default value: " + SERVICE_NAME_DEFAULT
    )
    String serviceName() default SERVICE_NAME_DEFAULT;

    @AttributeDefinition(
            name = "Cytevik global config location",
            description = "Cytevik global config location, default value: "
                    + GLOBAL_CONFIG_PATH_DEFAULT
                    + ", contains CMS token."
    )
    String globalConfigPath() default GLOBAL_CONFIG_PATH_DEFAULT;

    /**
     * Per the description, each array entry holds one header, with its name and value separated by
     * three colons, for example X-Example:::value. The empty default adds no headers.
     */
    @AttributeDefinition(
            name = "Additional http headers",
            description = "Additional http headers to add to any server-side calls to Cytevik. Use the following format for each entry: <headername>:::<headervalue>."
    )
    String[] additionalHttpHeaders() default {};

    @AttributeDefinition(
            name = "Connect timeout (ms)",
            description = "Connect timeout to use for any server-side calls to Cytevik. Default value: "
                    + CONNECT_TIMEOUT_DEFAULT
    )
    int connectTimeoutInMillis() default CONNECT_TIMEOUT_DEFAULT;

    @AttributeDefinition(
            name = "Socket timeout (ms)",
            description = "Socket timeout to use for any server-side calls to Cytevik. Default value: "
                    + SOCKET_TIMEOUT_DEFAULT
    )
    int socketTimeoutInMillis() default SOCKET_TIMEOUT_DEFAULT;

    @AttributeDefinition(name = "Disable New UI Version",
            description = "Toggle for disabling the new Cytevik UI version. Default value "+ DISABLE_NEW_UI_VERSION_DEFAULT,
            type = AttributeType.BOOLEAN)
    boolean disableNewUIVersion() default DISABLE_NEW_UI_VERSION_DEFAULT;

    /**
     * Unlike the other attributes, this default is written inline rather than through a constant,
     * so its description does not quote it.
     */
    @AttributeDefinition(name = "Universal Editor", description = "Is Universal Editor integration enabled or not",
            type = AttributeType.BOOLEAN)
    boolean universalEditor() default false;

}

/*
 * Builds an in-memory Sling resource for dialog data: the Lombok builder generated from the static
 * method collects a resolver, a path, an optional type, properties and children added one by one,
 * and wraps the properties in a value map.
 */
package com.cytevik.aem.plugin.impl.unpublishcheck;

import com.adobe.granite.ui.components.ds.ValueMapResource;

import java.util.List;
import java.util.Map;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.wrappers.ValueMapDecorator;

@Slf4j
public class DialogItem {

    @lombok.Builder
    public static Resource getResource(@NonNull ResourceResolver resourceResolver, @NonNull String path, String resourceType,
                                       @lombok.Singular("property") Map<String, Object> properties, @lombok.Singular("child") List<Resource> children) {
        // Lombok's NonNull adds checks, so a missing resolver or path throws before the resource
        // is created.
        return new ValueMapResource(resourceResolver, path, resourceType, new ValueMapDecorator(properties), children);
    }
}

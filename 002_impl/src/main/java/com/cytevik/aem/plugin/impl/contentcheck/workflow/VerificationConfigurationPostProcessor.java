/*
 * Runs after the Sling POST servlet saves a workflow process dialog for the content verify or
 * unpublish check resource types. It takes the modifications that created or changed a jsonPath,
 * operand or threshold property and derives each parent resource once. It builds a
 * ContentCheckConfigEntry from each parent that parses and writes them all as JSON strings into
 * combinedVerificationConfiguration on the metaData child. When that child can be written, the
 * process resource is added to the modification list so the POST reports it as modified.
 */
package com.cytevik.aem.plugin.impl.contentcheck.workflow;

import com.google.gson.Gson;
import com.cytevik.aem.plugin.contentcheck.ContentCheckConfigEntry;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.servlets.post.Modification;
import org.apache.sling.servlets.post.ModificationType;
import org.apache.sling.servlets.post.SlingPostProcessor;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This SlingPostProcessor combines the posted ContentCheckConfigEntry resources into a JSON string array
 * stored on the metadata of the workflow process resource.
 */
@Component(service = SlingPostProcessor.class)
public class VerificationConfigurationPostProcessor implements SlingPostProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(VerificationConfigurationPostProcessor.class);

    static final String CONTENT_VERIFY_PROCESS_RESOURCE_TYPE = "cytevik/plugin/ui/workflow/contentverifyprocess";
    static final String UNPUBLISH_CHECK_RESOURCE_TYPE = "cytevik/plugin/ui/workflow/unpublishcheckprocess";

    @Override
    public void process(SlingHttpServletRequest slingHttpServletRequest, List<Modification> modifications)
            throws Exception {
        Resource workflowProcessResource = slingHttpServletRequest.getResource();
        ResourceResolver resourceResolver = slingHttpServletRequest.getResourceResolver();

        // Any other resource type is left untouched, so for unrelated POSTs the processor does
        // nothing.
        if (workflowProcessResource.isResourceType(CONTENT_VERIFY_PROCESS_RESOURCE_TYPE)
                || workflowProcessResource.isResourceType(UNPUBLISH_CHECK_RESOURCE_TYPE)) {
            LOG.debug("Handling resource post on {} with mods {}", workflowProcessResource.getPath(), modifications);

            List<ContentCheckConfigEntry> changedResources = modificationsToValidConfigEntries(modifications,
                    resourceResolver);

            // Store
            LOG.debug("Storing combined properties {}", changedResources);
            if (storeAsJsonStringArray(workflowProcessResource, changedResources)) {
                LOG.debug("Adding modification of {} to list", workflowProcessResource.getPath());
                modifications.add(Modification.onModified(workflowProcessResource.getPath()));
            }
        }
    }

    List<ContentCheckConfigEntry> modificationsToValidConfigEntries(
            List<Modification> modifications,
            ResourceResolver resourceResolver) {

        // Property paths are cut back to their parent resource, e.g. .../entry0/threshold and
        // .../entry0/jsonPath both give .../entry0. distinct then keeps one entry per resource
        // even when several of its properties changed.
        return modifications.stream()
                .filter(this::isCreateOrModified)
                .filter(this::isConfigurationProperty)
                .map(m -> StringUtils.substringBeforeLast(m.getSource(), "/"))
                .distinct()
                .map(resourceResolver::resolve)
                .map(this::fromResource)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    boolean isCreateOrModified(Modification modification) {
        // Deletes, moves and every other modification type are ignored.
        return ModificationType.CREATE == modification.getType() || ModificationType.MODIFY == modification.getType();
    }

    boolean isConfigurationProperty(Modification m) {
        // Matches any of the three names anywhere in the source path, not only as its last
        // segment.
        return StringUtils.containsAny(m.getSource(), "jsonPath", "operand", "threshold");
    }

    Optional<ContentCheckConfigEntry> fromResource(Resource resource) {
        // A resource that does not form a valid entry is logged at debug level and dropped as an
        // empty Optional instead of failing the whole POST.
        ContentCheckConfigEntry cfg = null;
        try {
            cfg = new ContentCheckConfigEntry(resource);
            LOG.debug("Mapped {} to ContentCheckConfigEntry", resource.getPath());
        } catch (IllegalArgumentException | NullPointerException e) {
            LOG.debug("Invalid resource for content check configuration {}", resource, e);
        }

        return Optional.ofNullable(cfg);
    }

    boolean storeAsJsonStringArray(Resource resource, List<ContentCheckConfigEntry> changedResources) {
        // Returns false when there is no metaData child or it cannot be adapted to
        // ModifiableValueMap; in that case nothing is written.
        return Optional.ofNullable(resource.getChild("./metaData"))
                .map(metadata -> metadata.adaptTo(ModifiableValueMap.class))
                .map(modifiableValueMap -> {
                    mapConfigurationToPropertyValue(modifiableValueMap, changedResources);
                    return true;
                }).orElse(false);
    }

    void mapConfigurationToPropertyValue(ModifiableValueMap vm, List<ContentCheckConfigEntry> changedResources) {
        // put replaces the whole property, so the array holds only the entries built from this
        // POST's modifications; an empty list writes an empty array.
        vm.put("combinedVerificationConfiguration", changedResources.stream()
                .map(conf -> new Gson().toJson(conf))
                .toArray(String[]::new)
        );
    }
}

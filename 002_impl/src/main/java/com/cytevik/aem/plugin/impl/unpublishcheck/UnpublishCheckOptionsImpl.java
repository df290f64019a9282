/*
 * Sling model, adapted from a request, that fills the unpublish-check workflow dialog with
 * configuration items. When the model is injected, activate asks the dialog builder service for
 * items describing the relations properties of the delete-impact API schema. The stored values
 * live under a metadata node relative to the requested resource. The items are then published as a
 * request attribute, where the Granite UI component rendering the dialog reads them.
 */
package com.cytevik.aem.plugin.impl.unpublishcheck;

import com.adobe.granite.ui.components.ds.DataSource;
import com.adobe.granite.ui.components.ds.SimpleDataSource;
import com.cytevik.aem.plugin.UnpublishCheckOptions;
import com.cytevik.aem.plugin.impl.ui.WorkflowDialogBuilder;

import java.util.List;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.models.annotations.Model;
import org.apache.sling.models.annotations.injectorspecific.OSGiService;
import org.apache.sling.models.annotations.injectorspecific.Self;
import org.apache.sling.models.annotations.injectorspecific.SlingObject;

/**
 * Returns the available additional options for the unpublish check
 */
@Model(adaptables = SlingHttpServletRequest.class, adapters = UnpublishCheckOptions.class)
@Slf4j
public class UnpublishCheckOptionsImpl implements UnpublishCheckOptions {

    /**
     * The ./ prefix makes the name relative to the resource that the dialog form saves to.
     */
    private static final String NN_CONFIG = "./metaData/unpublishcheckconfig";

    @Self
    private SlingHttpServletRequest request;
    @SlingObject
    private ResourceResolver resourceResolver;
    @OSGiService
    private WorkflowDialogBuilder workflowDialogBuilder;

    private String parentPath;

    @PostConstruct
    protected void activate() {
        parentPath = request.getResource().getPath();
        log.debug("Activating on {}", parentPath);

        // The first two strings name the API path and a dotted path to the relations properties in
        // the schema of its successful GET response.
        List<Resource> items = workflowDialogBuilder.buildConfigurationTab("/content/unpublish_impact", "paths./content/unpublish_impact.get.responses.200.schema.properties.relations.properties", NN_CONFIG, parentPath, "relations", resourceResolver);

        final SimpleDataSource relationsDataSource = new SimpleDataSource(items.iterator());
        // Granite UI looks up a data source under this class-name key, so the dialog only lists
        // these items if they are stored here before it renders.
        request.setAttribute(DataSource.class.getName(), relationsDataSource);
    }
}

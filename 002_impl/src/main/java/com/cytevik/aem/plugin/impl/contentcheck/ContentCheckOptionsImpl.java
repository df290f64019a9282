/*
 * Sling model, created from a request, that builds a configuration tab's items for a dialog and
 * makes them available as a Granite UI data source. On construction it takes the path of the
 * requested resource and passes it to WorkflowDialogBuilder, along with an API path, a schema
 * property path and a config node path. It then wraps the returned resources in a SimpleDataSource
 * and stores it as a request attribute, which the dialog rendering that follows reads.
 */
package com.cytevik.aem.plugin.impl.contentcheck;

import com.adobe.granite.ui.components.ds.DataSource;
import com.adobe.granite.ui.components.ds.SimpleDataSource;
import com.cytevik.aem.plugin.contentcheck.ContentCheckOptions;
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

@Model(adaptables = {SlingHttpServletRequest.class}, adapters = {ContentCheckOptions.class})
@Slf4j
public class ContentCheckOptionsImpl implements ContentCheckOptions {

    // Relative path (the "./" prefix) handed to the builder as the location of the stored
    // configuration values.
    private static final String NN_CONFIG = "./metaData/verificationConfiguration";

    @Self
    private SlingHttpServletRequest request;

    @SlingObject
    private ResourceResolver resourceResolver;

    @OSGiService
    private WorkflowDialogBuilder workflowDialogBuilder;

    private String parentPath;

    @PostConstruct
    protected void activate() {
        // The builder needs the requested resource's path as its parent, so it must be read before
        // the items are built.
        parentPath = request.getResource().getPath();

        log.debug("Activating on {}", parentPath);

        // The schema path uses dotted segments to locate the summary response's properties under
        // the same API path given as the first argument, so both strings must change together.
        List<Resource> items = workflowDialogBuilder.buildConfigurationTab(
                "/content/checks/{content_id}/summary",
                "paths./content/checks/{content_id}/summary.get.responses.200.schema.properties.summary.properties",
                NN_CONFIG,
                parentPath,
                "summary",
                resourceResolver
        );
        // SimpleDataSource iterates the list once, so the data source can be read only once per
        // request.
        SimpleDataSource relationsDataSource = new SimpleDataSource(items.iterator());
        // Granite UI components look up their data source under the DataSource class name, so this
        // key must not change.
        request.setAttribute(DataSource.class.getName(), relationsDataSource);
    }
}

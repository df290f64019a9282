/*
 * Sling Model over a WorkItem that keeps content check state on the metadata of the whole workflow
 * rather than of the single step. Because of this, values set by one step, such as the check id,
 * can be read by later steps.
 */
package com.cytevik.aem.plugin.impl.contentcheck.workflow;

import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowData;

import javax.annotation.PostConstruct;

import org.apache.sling.models.annotations.Model;
import org.apache.sling.models.annotations.injectorspecific.Self;

/**
 * Sling Model adapted from a WorkItem, giving access to the content check metadata of its workflow.
 */
@Model(adaptables = WorkItem.class)
public class ContentCheckWorkItem {
    private static final String PROP_CONTENT_CHECK_ID = "contentCheckId";
    private static final String PROP_HAS_ERRORS = "hasErrors";
    private static final String PROP_COMMENT = "comment";

    @Self
    private WorkItem workItem;

    private WorkflowData data;


    /**
     * Caches the workflow's data once injection is done; every accessor except getPayloadPath goes
     * through that cached data.
     */
    @PostConstruct
    public void activate() {
        this.data = getWorkflowData(workItem);
    }

    public String getPayloadPath() {
        // Reads the payload from the work item's own workflow data, not from the cached workflow
        // data.
        return workItem.getWorkflowData().getPayload().toString();
    }

    public long getContentCheckId() {
        return data.getMetaDataMap().get(PROP_CONTENT_CHECK_ID, Long.class);
    }

    public void setContentCheckId(long id) {
        data.getMetaDataMap().put(PROP_CONTENT_CHECK_ID, id);
    }

    public void setHasErrors(boolean hasErrors) {
        data.getMetaDataMap().put(PROP_HAS_ERRORS, hasErrors);
    }

    public void setComment(String comment) {
        data.getMetaDataMap().put(PROP_COMMENT, comment);
    }

    private WorkflowData getWorkflowData(WorkItem workItem) {
        return workItem
                .getWorkflow()
                .getWorkflowData();
    }

}

package com.cytevik.aem.plugin.impl.workflowsupport;

import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.cytevik.aem.plugin.impl.util.Sanitizer;

import java.util.Optional;

import org.apache.sling.api.resource.ResourceResolver;

/**
 * The type Workflow utils.
 */
public class WorkflowUtils {

    /**
     * Is jcr path payload boolean.
     *
     * @param workItem the work item
     * @return the boolean
     */
    public static boolean isJcrPathPayload(WorkItem workItem){
        // Putting the constant first means a null payload type gives false instead of throwing.
        return "JCR_PATH".equals(workItem.getWorkflowData().getPayloadType());
    }

    /**
     * Gets payload path.
     *
     * @param workItem the work item
     * @return the payload path
     */
    public static String getPayloadPath(WorkItem workItem) {
        // The payload's string form has all CR and LF characters removed, so the returned path
        // never contains line breaks.
        return Sanitizer.path(workItem.getWorkflowData().getPayload().toString());
    }

    /**
     * Is existing payload boolean.
     *
     * @param workflowSession the workflow session
     * @param payloadPath     the payload path
     * @return the boolean
     */
    public static boolean isExistingPayload(WorkflowSession workflowSession, String payloadPath) {
        // Returns false when the session cannot be adapted to a ResourceResolver. Returns true
        // only when a resource resolves at the given path.
        return Optional.ofNullable(workflowSession.adaptTo(ResourceResolver.class))
                        .map(r-> r.getResource(payloadPath)!=null).orElse(false);
    }
}

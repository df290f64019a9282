/*
 * Runs a content check as an external workflow step. execute submits the payload path to
 * ContentCheckService and returns the check's id as the step's handle. The workflow engine then
 * polls hasFinished with that handle, and handleResult runs once polling reports completion,
 * copying the check id onto the workflow metadata through ContentCheckWorkItem. Payloads that no
 * longer exist are skipped in execute and count as finished in hasFinished. Communication failures
 * abort execute and handleResult with a WorkflowException, while in hasFinished they are only
 * logged and the step keeps waiting.
 */
package com.cytevik.aem.plugin.impl.contentcheck.workflow;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowExternalProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.google.gson.JsonObject;
import com.cytevik.aem.plugin.contentcheck.ContentCheckCommunicationException;
import com.cytevik.aem.plugin.contentcheck.ContentCheckRequest;
import com.cytevik.aem.plugin.contentcheck.ContentCheckService;
import com.cytevik.aem.plugin.impl.workflowsupport.WorkflowUtils;

import java.io.Serializable;
import java.util.Optional;

import org.apache.sling.api.adapter.AdapterManager;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = WorkflowExternalProcess.class, property = {
        "process.label=Cytevik: Content Check Process"
})
public class ContentCheckProcessImpl implements WorkflowExternalProcess {
    private static final Logger LOG = LoggerFactory.getLogger(ContentCheckProcessImpl.class);

    // Used by all three callbacks: execute submits the check, while hasFinished and handleResult
    // fetch its result.
    @Reference
    private ContentCheckService cytevikContentCheckService;
    // Used only in handleResult to adapt the WorkItem to ContentCheckWorkItem.
    @Reference
    private AdapterManager adapterManager;

    @Override
    public Serializable execute(WorkItem workItem, WorkflowSession workflowSession,
            MetaDataMap metaDataMap) throws WorkflowException {

        // check for valid payload
        if (!WorkflowUtils.isJcrPathPayload(workItem)) {
            LOG.warn("Unexpected payload type '{}', skipping processing.", workItem.getWorkflowData().getPayloadType());
            // A payload of the wrong type is logged and skipped rather than raising a
            // WorkflowException.
            return null;
        }

        String payloadPath = WorkflowUtils.getPayloadPath(workItem);

        // check if resource still exists
        if (!WorkflowUtils.isExistingPayload(workflowSession, payloadPath)) {
            LOG.warn("Resource '{}' does not exist any more, skipping processing.", payloadPath);
            return null;
        }

        Serializable contentCheckId;
        try {
            LOG.info("Running content check for payload '{}'", payloadPath);
            // returns the content check id, if any
            contentCheckId = cytevikContentCheckService.runContentCheckForPath(payloadPath)
                    .flatMap(ContentCheckRequest::getContentId)
                    .orElse(null);
            LOG.info("Finished submitting content check for payload '{}', with id '{}'", payloadPath, contentCheckId);
        } catch (ContentCheckCommunicationException e) {
            throw new WorkflowException(e);
        }

        // The returned id becomes the handle the engine passes back into hasFinished and
        // handleResult, so a null id is never returned.
        if (contentCheckId == null) {
            throw new WorkflowException("Could not retrieve content check id for check of payload " + payloadPath);
        } else {
            return contentCheckId;
        }
    }

    @Override
    public boolean hasFinished(Serializable serializable, WorkItem workItem, WorkflowSession workflowSession,
            MetaDataMap metaDataMap) {
        LOG.debug("Entering hasFinished for serializable {}", serializable);

        // Only a Long handle is polled; anything else, including null, ends the waiting at once.
        if (!(serializable instanceof Long)) {
            LOG.warn("Unexpected serializable '{}', returning hasFinished=true", serializable);
            return true;
        } else {
            long contentCheckId = (long) serializable;

            String payloadPath = WorkflowUtils.getPayloadPath(workItem);
            // check if resource still exists
            if (!WorkflowUtils.isExistingPayload(workflowSession, payloadPath)) {
                LOG.warn("Resource '{}' does not exist any more, finishing processing.", payloadPath);
                return true;
            }
            // Stays false when the result is absent or the service call fails, so the engine polls
            // again later.
            boolean hasFinished = false;
            // check if content is ready and valid
            try {
                Optional<JsonObject> optionalContentCheckResult = cytevikContentCheckService
                        .getContentCheckResult(payloadPath, contentCheckId);
                if (optionalContentCheckResult.isPresent()) {
                    JsonObject result = optionalContentCheckResult.get();
                    // Both conditions must hold, e.g. a result with is_done true and size_bytes 0
                    // still counts as not finished.
                    hasFinished = hasResultSize(result) && isResultDone(result);
                }
            } catch (ContentCheckCommunicationException e) {
                LOG.error(e.getMessage(), e);
            }

            return hasFinished;
        }
    }

    private boolean hasResultSize(JsonObject result) {
        // A missing size_bytes field, or a size of zero or less, counts as not ready.
        return result.has("size_bytes") && result.get("size_bytes").getAsLong() > 0;
    }

    private boolean isResultDone(JsonObject result) {
        // A missing is_done field counts as not done.
        return result.has("is_done") && result.get("is_done").getAsBoolean();
    }

    @Override
    public void handleResult(Serializable serializable, WorkItem workItem, WorkflowSession workflowSession,
            MetaDataMap metaDataMap) throws WorkflowException {
        // The handle that execute returned, and that hasFinished accepted as a Long, is unboxed
        // here as the check id.
        long contentCheckId = (long) serializable;

        String payloadPath = WorkflowUtils.getPayloadPath(workItem);

        try {
            Optional<JsonObject> optionalContentCheckResult = cytevikContentCheckService
                    .getContentCheckResult(payloadPath, contentCheckId);
            if (!optionalContentCheckResult.isPresent()) {
                throw new WorkflowException(
                    "Could not get content check result for '" + payloadPath + "[" + contentCheckId + "]");
            }

            final JsonObject contentCheckResult = optionalContentCheckResult.get();

            LOG.info("Finished content check for '{}' with id '{}'", payloadPath, contentCheckId);
            ContentCheckWorkItem contentCheckWorkItem = Optional
                    .ofNullable(adapterManager.getAdapter(workItem, ContentCheckWorkItem.class))
                    .orElseThrow(() -> new WorkflowException("Could not get workitem"));

            // Stores the id read from the result's id field, not the handle, on the workflow
            // metadata; ContentCheckVerifyProcess later reads it through getContentCheckId.
            contentCheckWorkItem.setContentCheckId(contentCheckResult.get("id").getAsLong());
        } catch (ContentCheckCommunicationException e) {
            throw new WorkflowException(e);
        }
    }

}

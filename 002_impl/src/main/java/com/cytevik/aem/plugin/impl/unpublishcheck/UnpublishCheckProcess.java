/*
 * Workflow step that asks an external delete-impact service about a JCR payload and marks the work
 * item as failing when configured JSON-path checks fail. execute skips payloads that are not JCR
 * paths or no longer exist. It adapts the work item and the step metadata into content-check
 * types, fetches the impact through UnpublishCheckService, and evaluates each configured JSON path
 * against the serialized result. Entries whose path exists and whose value counts as failing are
 * collected. If there are any, an HTML comment listing them is written, and the error flag records
 * whether any failed.
 */
package com.cytevik.aem.plugin.impl.unpublishcheck;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.google.gson.Gson;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.cytevik.aem.plugin.contentcheck.ContentCheckConfigEntry;
import com.cytevik.aem.plugin.impl.contentcheck.workflow.ContentCheckVerificationProperties;
import com.cytevik.aem.plugin.impl.contentcheck.workflow.ContentCheckWorkItem;
import com.cytevik.aem.plugin.impl.workflowsupport.WorkflowUtils;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.sling.api.adapter.AdapterManager;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(
        service = WorkflowProcess.class,
        property = {"process.label=Cytevik: Unpublish Check"}
)
@Slf4j
public class UnpublishCheckProcess implements WorkflowProcess {

    @Reference
    private UnpublishCheckService unpublishCheckService;
    @Reference
    private AdapterManager adapterManager;


    @Override
    public void execute(WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metaDataMap) throws WorkflowException {
        // Both early returns leave the work item untouched, so no error flag and no comment are
        // set for skipped payloads.
        if (!WorkflowUtils.isJcrPathPayload(workItem)) {
            log.warn("Unexpected payload type '{}', skipping processing.", workItem.getWorkflowData().getPayloadType());
            return;
        }
        final String payloadPath = WorkflowUtils.getPayloadPath(workItem);
        if (!WorkflowUtils.isExistingPayload(workflowSession, payloadPath)) {
            log.warn("Resource '{}' does not exist any more, skipping processing.", payloadPath);
            return;
        }

        // A null from either adaptation becomes a WorkflowException, which fails the step instead
        // of running the check with no place to record the result.
        ContentCheckWorkItem unpublishCheckWorkItem = Optional.ofNullable(adapterManager.getAdapter(workItem, ContentCheckWorkItem.class)).orElseThrow(() -> new WorkflowException("Could not get workitem"));
        ContentCheckVerificationProperties contentCheckVerificationProperties = Optional.ofNullable(adapterManager.getAdapter(metaDataMap, ContentCheckVerificationProperties.class))
                .orElseThrow(() -> new WorkflowException("Could not get verification properties, verify that the workflow has been configured correctly!"));


        try {
            // An empty Optional, meaning no authorization was found, is turned into an
            // IOException. That exception is rethrown below as a WorkflowException.
            List<ContentCheckConfigEntry> failing = unpublishCheckService.runUnpublishCheck(payloadPath)
                    .map(impact -> {
                        log.debug("Got delete impact {}", new Gson().toJson(impact));
                        // The JsonObject is converted to a JSON string so that JsonPath can parse
                        // it and the configured paths can be read from it.
                        DocumentContext context = JsonPath.parse(new Gson().toJson(impact));
                        // The existence filter must come first, because reading a path that is
                        // absent throws PathNotFoundException. For example, a configured path into
                        // relations that the response lacks is dropped and does not count as
                        // failing. The peek step reads each value a second time, only to log it.
                        return contentCheckVerificationProperties.getJsonPathToThreshold().stream()
                                .filter(cfg -> responseContains(context, cfg.getJsonPath()))
                                .filter(cfg -> cfg.isFailingValue(context.read(cfg.getJsonPath())))
                                .peek(cfg -> log.debug("Failing config {} === {}", cfg, context.read(cfg.getJsonPath())))
                                .collect(Collectors.toList());
                    })
                    .orElseThrow(() -> new IOException("Did not get receive impact for payload " + payloadPath));
            boolean hasErrors = failing.size() > 0;
            if (hasErrors) {
                // Each failing entry shows the explicit value when it is non-empty, otherwise the
                // threshold. Entries are joined with HTML line breaks because the comment is
                // rendered as HTML, and the payload path is escaped for it.
                String failedChecks = failing.stream().map(entry -> entry.getJsonPath() + ": <br>Check result: " + entry.getResultValue() +
                        " NOT " + entry.getOperand() + " Configured value: " + (StringUtils.isNotEmpty(entry.getValue()) ? entry.getValue() : entry.getThreshold()))
                        .collect(Collectors.joining("<br>"));
                // The same escaped path is used both inside the href attribute and as the link
                // text.
                String htmlPath = StringEscapeUtils.escapeHtml4(payloadPath);
                unpublishCheckWorkItem.setComment("Cytevik Unpublish Check on <a href=\"/editor.html" + htmlPath + ".html\">" + htmlPath + "</a> "
                        + "<br>Failed checks: <br>" + failedChecks);
            }
            // The flag is written on every successful run, so it is false when no entry failed.
            unpublishCheckWorkItem.setHasErrors(hasErrors);
        } catch (IOException e) {
            throw new WorkflowException(e);
        }
    }

    // Detects a missing path by attempting the read. Only PathNotFoundException maps to false; any
    // other JsonPath error propagates to the caller.
    private boolean responseContains(DocumentContext response, String path) {
        boolean contains = true;
        try {
            response.read(path);
        } catch (PathNotFoundException e) {
            contains = false;
        }
        return contains;
    }
}

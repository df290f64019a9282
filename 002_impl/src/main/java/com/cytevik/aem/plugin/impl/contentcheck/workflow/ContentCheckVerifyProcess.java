/*
 * Workflow step that checks a finished content check against configured thresholds. It reads the
 * payload path and check id stored on the workflow through ContentCheckWorkItem, then fetches the
 * check result and converts it to a JsonPath document. It keeps each configured entry whose path
 * is present and whose numeric value the entry reports as failing. It records on the workflow
 * whether any entry failed. On failure it also writes an HTML comment listing each failing path
 * with its value, operand and threshold, plus links to the page editor and the result summary. A
 * result that cannot be fetched counts as no failures, while a communication error fails the step.
 */
package com.cytevik.aem.plugin.impl.contentcheck.workflow;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.cytevik.aem.plugin.contentcheck.ContentCheckCommunicationException;
import com.cytevik.aem.plugin.contentcheck.ContentCheckConfigEntry;
import com.cytevik.aem.plugin.contentcheck.ContentCheckService;
import com.cytevik.aem.plugin.impl.util.Sanitizer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.sling.api.adapter.AdapterManager;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = WorkflowProcess.class, property = {
        "process.label=Cytevik: Content Check Verification"
})
public class ContentCheckVerifyProcess implements WorkflowProcess {
    private static final Logger LOG = LoggerFactory.getLogger(ContentCheckVerifyProcess.class);

    // Maps JsonPath expressions of known summary fields to readable labels for the comment; any
    // path not listed is shown exactly as written in the configuration.
    private static final Map<String, String> TRANSLATIONS = new HashMap<>();

    static {
        TRANSLATIONS.put("$.summary.policy.high_priority_matching_policies", "Policy - High Priority Matching Policies");
        TRANSLATIONS.put("$.summary.policy.matching_policies", "Policy - Matching Policies");
        TRANSLATIONS.put("$.summary.quality_assurance.broken_links", "QA - Broken Links");
        TRANSLATIONS.put("$.summary.quality_assurance.email_addresses", "QA - Email Addresses");
        TRANSLATIONS.put("$.summary.quality_assurance.languages", "QA - Languages");
        TRANSLATIONS.put("$.summary.quality_assurance.link_texts", "QA - Link Texts");
        TRANSLATIONS.put("$.summary.quality_assurance.links", "QA - Links");
        TRANSLATIONS.put("$.summary.quality_assurance.meta_tags", "QA - Meta Tags");
        TRANSLATIONS.put("$.summary.quality_assurance.misspellings", "QA - Misspellings");
        TRANSLATIONS.put("$.summary.quality_assurance.personal_id_numbers", "QA - Personal ID Numbers");
        TRANSLATIONS.put("$.summary.quality_assurance.phone_numbers", "QA - Phone Numbers");
        TRANSLATIONS.put("$.summary.quality_assurance.potential_misspellings", "QA - Potential Misspellings");
        TRANSLATIONS.put("$.summary.quality_assurance.trademarks", "QA - Trademarks");
        TRANSLATIONS.put("$.summary.quality_assurance.unsafe_domains", "QA - Unsafe Domains");
        TRANSLATIONS.put("$.summary.seov2.content_issues", "SEO - Content Issues");
        TRANSLATIONS.put("$.summary.seov2.mobile_issues", "SEO - Mobile Issues");
        TRANSLATIONS.put("$.summary.seov2.technical_issues", "SEO - Technical Issues");
        TRANSLATIONS.put("$.summary.seov2.ux_issues", "SEO - UX Issues");
    }

    @Reference
    private ContentCheckService contentCheckService;

    @Reference
    private AdapterManager adapterManager;

    @Override
    public void execute(WorkItem workItem, WorkflowSession workflowSession, MetaDataMap processProperties)
            throws WorkflowException {

        // Both adaptations return null when no adapter can build the model; that null is turned
        // into a WorkflowException so the step fails with a clear message.
        ContentCheckWorkItem contentCheckWorkItem = Optional
                .ofNullable(adapterManager.getAdapter(workItem, ContentCheckWorkItem.class))
                .orElseThrow(() -> new WorkflowException("Could not get workitem"));

        ContentCheckVerificationProperties contentCheckVerificationProperties = Optional
                .ofNullable(adapterManager.getAdapter(processProperties, ContentCheckVerificationProperties.class))
                .orElseThrow(() ->
                    new WorkflowException(
                        "Could not get verification properties, verify that the workflow has been configured correctly!"));

        // The path goes through Sanitizer before it is used in the service call and in the
        // comment.
        String payloadPath = Sanitizer.path(contentCheckWorkItem.getPayloadPath());
        // Reads the id stored by ContentCheckProcessImpl.handleResult, so that step must have run
        // earlier in the same workflow.
        long contentCheckId = contentCheckWorkItem.getContentCheckId();
        // get results from payloadpath and contentCheckId
        LOG.debug("Verifying '{}' with results from ID '{}'", payloadPath, contentCheckId);
        try {
            List<ContentCheckConfigEntry> failingChecks =
                    this.contentCheckService.getContentCheckResult(payloadPath, contentCheckId)
                            .map(ContentCheckVerifyProcess::checkResultToJson)
                            .map(c -> getFailingChecks(c, contentCheckVerificationProperties))
                            .orElse(Collections.emptyList());

            // hasErrors is written in both cases, so a later step sees false after a clean check
            // rather than a missing value.
            boolean hasErrors = !failingChecks.isEmpty();
            contentCheckWorkItem.setHasErrors(hasErrors);

            if (hasErrors) {
                // Each failing entry becomes a label, the result value, the word NOT followed by
                // the entry's operand, and the threshold. For example, the broken links path with
                // result 3 and threshold 0 gives "QA - Broken Links: <br>Content check result: 3
                // NOT" then the operand, then "Configured threshold: 0". Entries are joined with
                // <br>.
                String failedChecks = failingChecks.stream()
                        .map(e -> TRANSLATIONS.getOrDefault(e.getJsonPath(), e.getJsonPath())
                                + ": <br>Content check result: " + e.getResultValue()
                                + " NOT " + e.getOperand()
                                + " Configured threshold: " + e.getThreshold()
                        ).collect(Collectors.joining("<br>"));

                // Collect the failing checks into the comment
                String htmlPath = StringEscapeUtils.escapeHtml4(payloadPath);
                // The escaped path serves both in the editor link and as its text, e.g.
                // /content/site/en gives the link /editor.html/content/site/en.html.
                String htmlLinkSegment = "<a href=\"/editor.html" + htmlPath + ".html\">" + htmlPath + "</a>";
                // The comment is set only when a check failed; otherwise any comment already on
                // the metadata is left as it is.
                contentCheckWorkItem.setComment(
                    "Cytevik Content Check on " + htmlLinkSegment
                        + " ID [" + contentCheckId + "]"
                        + " <a href='https://api.cytevik.com/v2/content/checks/" + contentCheckId
                        + "/summary' target='_blank'>Json Summary</a> <br>Failed checks: <br>" + failedChecks
                );
            }
        } catch (ContentCheckCommunicationException e) {
            throw new WorkflowException("Error retrieving content check result for id " + contentCheckId, e);
        }
    }

    private static DocumentContext checkResultToJson(JsonObject r) {
        // Serializes the Gson tree back to text so that JsonPath can parse it with its own JSON
        // provider.
        return JsonPath.parse(new Gson().toJson(r));
    }

    private List<ContentCheckConfigEntry> getFailingChecks(
            DocumentContext ctx,
            ContentCheckVerificationProperties contentCheckVerificationProperties) {

        // Entries with an empty path are dropped first, then entries whose path is absent from the
        // result, so the final read of the same path finds a value.
        return contentCheckVerificationProperties.getJsonPathToThreshold().stream()
                .filter(config -> StringUtils.isNotEmpty(config.getJsonPath()))
                .filter(config -> resultContainsJsonPath(ctx, config.getJsonPath()))
                .filter(config -> config.isFailingValue(
                        ctx.read(config.getJsonPath(), Long.class)
                ))
                .collect(Collectors.toList());
    }

    private boolean resultContainsJsonPath(DocumentContext ctx, String jsonPath) {
        boolean contains;
        try {
            // The value is read as Long only to test presence; a missing path raises
            // PathNotFoundException, which is logged together with the whole result and mapped to
            // false.
            long resultValue = ctx.read(jsonPath, Long.class);
            LOG.debug("Got result value for path {}={}", jsonPath, resultValue);
            contains = true;
        } catch (PathNotFoundException e) {
            LOG.warn("Could not find json path " + jsonPath + " in result " + ctx.jsonString(), e);
            contains = false;
        }
        return contains;
    }
}

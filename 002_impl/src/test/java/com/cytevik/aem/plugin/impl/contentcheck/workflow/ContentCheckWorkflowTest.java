/*
 * Runs the content check workflow steps against a local HTTP stub. The process step renders the
 * payload page, posts it with Basic credentials, polls the summary until it is done, and stores
 * the returned id in the workflow metadata. The verify step then compares JSONPath rules with
 * thresholds and writes hasErrors and an HTML comment. setUp routes the submit endpoint to record
 * each request and answer id 42, and routes the summary endpoint to report not done once, then
 * DONE. Other tests cover skipped payloads, a reply without an id, and the exception message for
 * each HTTP refusal.
 */
package com.cytevik.aem.plugin.impl.contentcheck.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.cytevik.aem.plugin.contentcheck.ContentCheckCommunicationException;
import com.cytevik.aem.plugin.contentcheck.ContentCheckService;
import com.cytevik.aem.plugin.impl.TestSupport;
import com.cytevik.aem.plugin.impl.contentcheck.ContentCheckServiceImpl;
import com.cytevik.aem.plugin.impl.contentcheck.rendering.ContentRenderFilter;

import io.wcm.testing.mock.aem.junit5.AemContext;
import io.wcm.testing.mock.aem.junit5.AemContextExtension;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(AemContextExtension.class)
class ContentCheckWorkflowTest {

    /**
     * Finished summary with 3 links, 1 email address and one matching policy, the values the
     * verification rules are checked against.
     */
    private static final String DONE = "{\"id\":42,\"is_done\":true,\"size_bytes\":120,\"summary\":{"
            + "\"quality_assurance\":{\"links\":3,\"email_addresses\":1},\"policy\":{\"matching_policies\":[\"free\"]}}}";

    private final AemContext context = new AemContext(ResourceResolverType.JCR_MOCK);
    /**
     * Holds the Authorization header and body of each submission; several tests assert that
     * nothing was sent.
     */
    private final List<String> submitted = new ArrayList<>();
    private TestSupport.TestServer server;
    private ContentCheckProcessImpl process;
    private ContentCheckVerifyProcess verify;
    private WorkflowSession session;

    @BeforeEach
    void setUp() throws Exception {
        server = new TestSupport.TestServer();
        TestSupport.loadSite(context);
        context.create().resource("/content/site/en/jcr:content/text", "text", "<p>Free shipping</p>");
        context.resourceResolver().commit();
        // A failure reading the request body is rethrown unchecked. The reply is 201 with
        // content_id 42, which becomes the check id.
        server.routes.put("/v2/content/check", exchange -> {
            try {
                submitted.add(exchange.getRequestHeaders().getFirst("Authorization") + " "
                        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return new Object[] {201, "{\"content_id\":42,\"status_code\":201,\"success\":true}"};
        });
        // The counter is a one-element array so the lambda can change it. The first poll answers
        // is_done false and every later poll answers DONE.
        final int[] polls = {0};
        server.routes.put("/v2/content/checks/42/summary", exchange -> new Object[] {200, polls[0]++ == 0 ? "{\"id\":42,\"is_done\":false}" : DONE});
        // Services are registered in this order, with the two workflow steps last.
        TestSupport.registerCytevikService(context, server);
        context.registerInjectActivateService(ContentRenderFilter.class);
        TestSupport.registerRenderer(context);
        context.registerInjectActivateService(ContentCheckServiceImpl.class);
        process = context.registerInjectActivateService(ContentCheckProcessImpl.class);
        verify = context.registerInjectActivateService(ContentCheckVerifyProcess.class);
        session = TestSupport.session(context);
    }

    @AfterEach
    void tearDown() {
        server.close();
    }

    @Test
    void submitsPollsStoresTheIdAndVerifies() throws Exception {
        final WorkItem item = TestSupport.workItem(context, "JCR_PATH", "/content/site/en");
        final MetaDataMap none = TestSupport.verification();

        // The id arrives as a Long. The submission body contains the rendered page with its
        // component tagged by resource path.
        final Serializable id = process.execute(item, session, none);
        assertEquals(42L, id);
        assertTrue(submitted.get(0).startsWith("Basic dXNlcjpzZWNyZXQ= "), submitted.get(0));
        assertTrue(submitted.get(0).contains("data-si-resource-path=\"/content/site/en/jcr:content/text\""), submitted.get(0));
        // The first poll uses up the not-done answer and the second gets DONE. handleResult then
        // saves the id as contentCheckId.
        assertFalse(process.hasFinished(id, item, session, none));
        assertTrue(process.hasFinished(id, item, session, none));
        process.handleResult(id, item, session, none);
        final MetaDataMap workflow = item.getWorkflow().getWorkflowData().getMetaDataMap();
        assertEquals(42L, workflow.get("contentCheckId", Long.class));

        // Four rules. Links 3 >= 5 fails, email 1 == 1 passes, policy count 1 == 0 fails, and the
        // ux_issues path is absent from DONE. The expected comment ends with only the two
        // failures.
        verify.execute(item, session, TestSupport.verification(
                "{\"jsonPath\":\"$.summary.quality_assurance.links\",\"operand\":\">=\",\"threshold\":5}",
                "{\"jsonPath\":\"$.summary.quality_assurance.email_addresses\",\"operand\":\"==\",\"threshold\":1}",
                "{\"jsonPath\":\"$.summary.policy.matching_policies.length()\",\"operand\":\"==\",\"threshold\":0}",
                "{\"jsonPath\":\"$.summary.seov2.ux_issues\",\"operand\":\"==\",\"threshold\":0}"));
        assertEquals(Boolean.TRUE, workflow.get("hasErrors"));
        final String comment = workflow.get("comment", String.class);
        // The comment opens with an editor link to the payload and the check id in brackets.
        assertTrue(comment.startsWith("Cytevik Content Check on <a href=\"/editor.html/content/site/en.html\">/content/site/en</a> ID [42]"), comment);
        // The links rule gets a readable label, while the policy rule is labelled with its raw
        // JSONPath.
        assertTrue(comment.endsWith("Failed checks: <br>QA - Links: <br>Content check result: 3 NOT >= Configured threshold: 5<br>"
                + "$.summary.policy.matching_policies.length(): <br>Content check result: 1 NOT == Configured threshold: 0"), comment);

        // A second run with only links < 5 passes and overwrites hasErrors with false.
        verify.execute(item, session, TestSupport.verification(
                "{\"jsonPath\":\"$.summary.quality_assurance.links\",\"operand\":\"<\",\"threshold\":5}"));
        assertEquals(Boolean.FALSE, workflow.get("hasErrors"));
    }

    @Test
    void skipsPayloadsThatAreNoExistingJcrPath() throws Exception {
        // A non-JCR_PATH payload and a path with no resource both return null without sending
        // anything.
        assertNull(process.execute(TestSupport.workItem(context, "URL", "http://example.com"), session, TestSupport.verification()));
        assertNull(process.execute(TestSupport.workItem(context, "JCR_PATH", "/content/gone"), session, TestSupport.verification()));
        assertTrue(submitted.isEmpty());
        // An id that is not a stored check id counts as finished, even with null metadata.
        assertTrue(process.hasFinished("not an id", TestSupport.workItem(context, "JCR_PATH", "/content/site/en"), session, null));
    }

    @Test
    void failsTheStepWithoutAnId() {
        // The reply has success false and no content_id, so execute throws with a message naming
        // the payload.
        server.routes.put("/v2/content/check", exchange -> new Object[] {201, "{\"success\":false,\"message\":\"rejected\"}"});
        final WorkflowException error = assertThrows(WorkflowException.class, () ->
                process.execute(TestSupport.workItem(context, "JCR_PATH", "/content/site/en"), session, TestSupport.verification()));
        assertEquals("Could not retrieve content check id for check of payload /content/site/en", error.getMessage());
    }

    @Test
    void reportsEachRefusalOfTheService() {
        final ContentCheckService service = context.getService(ContentCheckService.class);
        // Each status is paired with the message prefix it should produce. The reply body follows
        // after a colon, so every message must end with ": details".
        final String[][] answers = {{"401", "Unauthorized request, check configuration: 401"},
            {"429", "Ran into rate limiting: 429"}, {"404", "Bad request: 404"}, {"502", "Error communicating with backend server: 502"}};
        for (String[] answer : answers) {
            // The route for check 7 is replaced on each pass, answering with that pass's status.
            server.routes.put("/v2/content/checks/7/summary", exchange -> new Object[] {Integer.valueOf(answer[0]), "details"});
            final ContentCheckCommunicationException error = assertThrows(ContentCheckCommunicationException.class,
                    () -> service.getContentCheckResult("/content/site/en", 7));
            assertTrue(error.getMessage().startsWith(answer[1]) && error.getMessage().endsWith(": details"), error.getMessage());
        }
        // /content/plain has no credentials. /content/other gets credentials here but is still
        // refused, and neither case sends a submission.
        assertTrue(assertThrows(ContentCheckCommunicationException.class, () -> service.runContentCheckForPath("/content/plain"))
                .getMessage().startsWith("No authorization found for path /content/plain"));
        context.resourceResolver().getResource("/etc/cloudservices/cytevik/other/jcr:content").adaptTo(ModifiableValueMap.class)
                .putAll(Map.of("contentCheckUsername", "user", "contentCheckPassword", "secret"));
        assertTrue(assertThrows(ContentCheckCommunicationException.class, () -> service.runContentCheckForPath("/content/other"))
                .getMessage().contains("does not allow pre publish checking"));
        assertTrue(submitted.isEmpty());
    }
}

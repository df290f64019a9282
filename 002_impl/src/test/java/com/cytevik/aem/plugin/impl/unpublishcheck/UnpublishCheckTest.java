/*
 * Tests UnpublishCheckProcess against a local server standing in for the delete impact endpoint.
 * Each run() installs a response with the given inbound link count and reachability, then executes
 * the process on a work item for the payload, with RULES as step configuration. It returns the
 * workflow metadata, where the process records hasErrors and its comment. The site and the token
 * setting are committed in the JCR mock before the services are activated.
 */
package com.cytevik.aem.plugin.impl.unpublishcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.cytevik.aem.plugin.impl.TestSupport;

import io.wcm.testing.mock.aem.junit5.AemContext;
import io.wcm.testing.mock.aem.junit5.AemContextExtension;

import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(AemContextExtension.class)
class UnpublishCheckTest {

    /**
     * Three rules: count below 2, target_reachable equal to false, and missing equal to 0. The
     * responses run() serves have no missing field.
     */
    private static final String[] RULES = {
        "{\"jsonPath\":\"$.relations.inbound_links.count\",\"operand\":\"<\",\"threshold\":2}",
        "{\"jsonPath\":\"$.relations.inbound_links.target_reachable\",\"operand\":\"==\",\"value\":\"false\"}",
        "{\"jsonPath\":\"$.relations.inbound_links.missing\",\"operand\":\"==\",\"threshold\":0}"};

    private final AemContext context = new AemContext(ResourceResolverType.JCR_MOCK);
    private TestSupport.TestServer server;
    private UnpublishCheckProcess process;

    @BeforeEach
    void setUp() throws Exception {
        server = new TestSupport.TestServer();
        TestSupport.loadSite(context);
        context.create().resource("/conf/global/settings/cytevik", "token", "stored");
        context.resourceResolver().commit();
        TestSupport.registerCytevikService(context, server);
        context.registerInjectActivateService(UnpublishCheckService.class);
        process = context.registerInjectActivateService(UnpublishCheckProcess.class);
    }

    @AfterEach
    void tearDown() {
        server.close();
    }

    private MetaDataMap run(final String payload, final int count, final boolean reachable) throws WorkflowException {
        server.routes.put("/v2/crossproduct/delete_impact", exchange -> new Object[] {200,
                "{\"relations\":{\"inbound_links\":{\"count\":" + count + ",\"target_reachable\":" + reachable + "}}}"});
        final WorkItem item = TestSupport.workItem(context, "JCR_PATH", payload);
        process.execute(item, TestSupport.session(context), TestSupport.verification(RULES));
        return item.getWorkflow().getWorkflowData().getMetaDataMap();
    }

    @Test
    void commentsTheFailingThresholdsOfTheDeleteImpact() throws Exception {
        // With count 3 and reachable true the first two rules fail (3 is not < 2, and true is not
        // == false), and each is listed after a link to the page in the editor. The absent missing
        // field adds no failure.
        final MetaDataMap failing = run("/content/site/en", 3, true);
        assertEquals(Boolean.TRUE, failing.get("hasErrors"));
        assertEquals("Cytevik Unpublish Check on <a href=\"/editor.html/content/site/en.html\">/content/site/en</a> <br>Failed checks: <br>"
                + "$.relations.inbound_links.count: <br>Check result: 3 NOT < Configured value: 2<br>"
                + "$.relations.inbound_links.target_reachable: <br>Check result: true NOT == Configured value: false",
                failing.get("comment", String.class));
        // The delete impact request carries the page's public URL, URL-encoded, as its url
        // parameter.
        assertTrue(server.requests.get(0).contains("url=https%3A%2F%2Fwww.example.com%2Fcontent%2Fsite%2Fen.html"), server.requests.get(0));

        // With count 1 and reachable false every rule holds, so hasErrors is false and no comment
        // is set.
        final MetaDataMap passing = run("/content/site/en", 1, false);
        assertEquals(Boolean.FALSE, passing.get("hasErrors"));
        assertEquals(null, passing.get("comment"));
    }

    @Test
    void escapesThePagePathInTheComment() throws Exception {
        context.create().page("/content/site/r&d's");
        final String comment = run("/content/site/r&d's", 3, true).get("comment", String.class);
        // The ampersand in the page name becomes &amp; in both the link and its text, while the
        // apostrophe stays as it is.
        assertTrue(comment.startsWith("Cytevik Unpublish Check on <a href=\"/editor.html/content/site/r&amp;d's.html\">/content/site/r&amp;d's</a>"), comment);
    }

    @Test
    void failsWithoutAnAuthorization() {
        // The payload /content/other ends in a WorkflowException before any request reaches the
        // server.
        assertThrows(WorkflowException.class, () -> run("/content/other", 0, false));
        assertTrue(server.requests.isEmpty());
    }
}

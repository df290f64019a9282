/*
 * Tests the workflow step dialogs built from the Cytevik OpenAPI spec, and the saving of such a
 * dialog. A local test server answers the spec request with SPEC. items() points the request at a
 * datasource resource and adapts it to a model class, which leaves a DataSource in a request
 * attribute, and fields() lists the form fields of its first item. The last test drives
 * VerificationConfigurationPostProcessor directly on hand-made workflow model resources and reads
 * the saved result back through the adapter to ContentCheckVerificationProperties.
 */
package com.cytevik.aem.plugin.impl.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.granite.ui.components.ds.DataSource;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.adobe.granite.workflow.metadata.SimpleMetaDataMap;
import com.cytevik.aem.plugin.UnpublishCheckOptions;
import com.cytevik.aem.plugin.contentcheck.ContentCheckConfigEntry;
import com.cytevik.aem.plugin.contentcheck.ContentCheckOptions;
import com.cytevik.aem.plugin.impl.TestSupport;
import com.cytevik.aem.plugin.impl.contentcheck.workflow.ContentCheckVerificationProperties;
import com.cytevik.aem.plugin.impl.contentcheck.workflow.VerificationConfigurationPostProcessor;

import io.wcm.testing.mock.aem.junit5.AemContext;
import io.wcm.testing.mock.aem.junit5.AemContextExtension;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.sling.api.adapter.AdapterManager;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.servlets.post.Modification;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(AemContextExtension.class)
class StepDialogsTest {

    /**
     * A trimmed spec with two response schemas. The content check summary holds an integer, a
     * string and an array metric in two groups, and the unpublish impact holds one boolean
     * relation, so the tests can see how each property type is turned into fields.
     */
    private static final String SPEC = "{\"paths\":{"
            + "\"/content/checks/{content_id}/summary\":{\"get\":{\"responses\":{\"200\":{\"schema\":{\"properties\":{\"summary\":{\"properties\":{"
            + "\"quality_assurance\":{\"properties\":{\"links\":{\"type\":\"integer\",\"description\":\"QA - Links\"},"
            + "\"language\":{\"type\":\"string\",\"description\":\"Language\"}}},"
            + "\"policy\":{\"properties\":{\"matching_policies\":{\"type\":\"array\",\"description\":\"Policies\"}}}}}}}}}}},"
            + "\"/content/unpublish_impact\":{\"get\":{\"responses\":{\"200\":{\"schema\":{\"properties\":{\"relations\":{\"properties\":{"
            + "\"inbound_links\":{\"properties\":{\"target_reachable\":{\"type\":\"boolean\",\"description\":\"Reachable\"}}}}}}}}}}}}}";

    private final AemContext context = new AemContext();
    private TestSupport.TestServer server;

    @BeforeEach
    void setUp() throws Exception {
        server = new TestSupport.TestServer();
        // The test server records each request line, which the first test inspects for the
        // routefilter query.
        server.routes.put("/v2/documentation/openapi_spec", exchange -> new Object[] {200, SPEC});
        TestSupport.registerCytevikService(context, server);
        context.registerInjectActivateService(WorkflowDialogBuilder.class);
    }

    @AfterEach
    void tearDown() {
        server.close();
    }

    private List<Resource> items(final String datasource, final Class<?> model) {
        context.currentResource(context.create().resource(datasource));
        // Adapting the request to the model is what fills the DataSource attribute, and the
        // adaptTo result itself is ignored; the failed-spec test shows the attribute is still set
        // then, only without items.
        context.request().adaptTo(model);
        final List<Resource> items = new ArrayList<>();
        ((DataSource) context.request().getAttribute(DataSource.class.getName())).iterator().forEachRemaining(items::add);
        return items;
    }

    private static List<Resource> fields(final List<Resource> items) {
        final List<Resource> fields = new ArrayList<>();
        // Only the first datasource item is read, and its items child holds the generated fields
        // in order; an empty item list would make get(0) throw IndexOutOfBoundsException.
        items.get(0).getChild("items").listChildren().forEachRemaining(fields::add);
        return fields;
    }

    @Test
    void buildsACheckboxOperandAndThresholdPerMetricSkippingStrings() {
        final List<Resource> fields = fields(items("/apps/verify/datasource", ContentCheckOptions.class));
        // The spec is requested for the summary route only, URL-encoded in routefilter: '/'
        // becomes %2F and the braces %7B and %7D.
        assertTrue(server.requests.get(0).startsWith("GET /v2/documentation/openapi_spec?routefilter=%2Fcontent%2Fchecks%2F%7Bcontent_id%7D%2Fsummary"));
        // Six fields, three for each non-string metric (links, then matching_policies): a
        // checkbox, an operand select and a threshold numberfield. The string metric language gets
        // none. Only the last segment of each resource type is compared.
        assertEquals(List.of("checkbox", "select", "numberfield", "checkbox", "select", "numberfield"), fields.stream()
                .map(field -> field.getResourceType().substring(field.getResourceType().lastIndexOf('/') + 1)).collect(Collectors.toList()));
        // Field names are relative to the step node, built from the group and metric names, and
        // the checkbox value is the metric's JSON path in the summary response, so checking the
        // box stores that path.
        assertEquals("./metaData/verificationConfiguration/quality_assurance/links/jsonPath", fields.get(0).getValueMap().get("name"));
        assertEquals("$.summary.quality_assurance.links", fields.get(0).getValueMap().get("value"));
        // For an array metric the JSON path ends in .length(), so it selects the number of
        // elements.
        assertEquals("$.summary.policy.matching_policies.length()", fields.get(3).getValueMap().get("value"));
        // The operand select offers five options named lt, le, eq, gt and ge, in that order.
        assertEquals(List.of("lt", "le", "eq", "gt", "ge"), StreamSupport.stream(fields.get(1).getChild("items").getChildren().spliterator(), false)
                .map(Resource::getName).collect(Collectors.toList()));

        // With UnpublishCheckOptions the fields save under unpublishcheckconfig and their paths
        // start at $.relations.
        final List<Resource> relations = fields(items("/apps/unpublish/datasource", UnpublishCheckOptions.class));
        assertEquals("./metaData/unpublishcheckconfig/inbound_links/target_reachable/jsonPath", relations.get(0).getValueMap().get("name"));
        assertEquals("$.relations.inbound_links.target_reachable", relations.get(0).getValueMap().get("value"));
        // A boolean metric offers only eq, stored as ==, and its third field is a radio group
        // instead of a numberfield.
        assertEquals("==", relations.get(1).getChild("items").getChild("eq").getValueMap().get("value"));
        assertNull(relations.get(1).getChild("items").getChild("lt"));
        assertEquals("granite/ui/components/coral/foundation/form/radiogroup", relations.get(2).getResourceType());
    }

    @Test
    void aFailedSpecRequestGivesNoItems() {
        // Closing the server first makes the spec request fail, and the datasource then holds no
        // items.
        server.close();
        assertTrue(items("/apps/verify/datasource", ContentCheckOptions.class).isEmpty());
    }

    @Test
    void savingTheDialogStoresOneEntryPerCheckedMetric() throws Exception {
        final String config = "/conf/model/flow/verify/metaData/verificationConfiguration";
        // The step carries the contentverifyprocess resource type; the second half of the test
        // shows that a step of another type is left alone.
        final Resource step = context.create().resource("/conf/model/flow/verify", "sling:resourceType", "cytevik/plugin/ui/workflow/contentverifyprocess");
        context.create().resource("/conf/model/flow/verify/metaData", "PROCESS", "Cytevik: Content Check Verification");
        // A checked metric: its jsonPath is set, and threshold is stored as the string 5.
        context.create().resource(config + "/quality_assurance/links", "jsonPath", "$.summary.quality_assurance.links", "operand", ">=", "threshold", "5");
        // An unchecked metric keeps an empty jsonPath. Its properties are among the modifications,
        // yet it yields no entry below.
        context.create().resource(config + "/seov2/mobile_issues", "jsonPath", "", "operand", "<", "threshold", "1");
        final List<Modification> modifications = new ArrayList<>();
        // Modifications for the saved dialog properties, plus a deletion for a metric that has no
        // stored node.
        for (String property : new String[] {"quality_assurance/links/jsonPath", "quality_assurance/links/threshold",
            "seov2/mobile_issues/jsonPath", "seov2/mobile_issues/operand"}) {
            modifications.add(Modification.onModified(config + "/" + property));
        }
        modifications.add(Modification.onDeleted(config + "/policy/matching_policies/jsonPath"));
        final VerificationConfigurationPostProcessor processor = context.registerInjectActivateService(VerificationConfigurationPostProcessor.class);

        context.currentResource(step);
        processor.process(context.request(), modifications);

        // The step's metadata is copied into a SimpleMetaDataMap, which the registered adapter
        // turns into ContentCheckVerificationProperties.
        final MetaDataMap metaData = new SimpleMetaDataMap();
        metaData.putAll(step.getChild("metaData").getValueMap());
        final List<ContentCheckConfigEntry> entries = context.getService(AdapterManager.class)
                .getAdapter(metaData, ContentCheckVerificationProperties.class).getJsonPathToThreshold();
        // One entry remains: links with >= and the string threshold 5 read as the long 5.
        assertEquals(1, entries.size());
        assertEquals("$.summary.quality_assurance.links", entries.get(0).getJsonPath());
        assertEquals(">=", entries.get(0).getOperand());
        assertEquals(5L, entries.get(0).getThreshold());
        // The processor appends a modification whose source is the step path, after the ones it
        // was given.
        assertEquals("/conf/model/flow/verify", modifications.get(modifications.size() - 1).getSource());

        // A step of the generic process type: the list keeps its single modification and its
        // metadata gets no combinedVerificationConfiguration property.
        final Resource other = context.create().resource("/conf/other", "sling:resourceType", "cq/workflow/components/model/process");
        context.create().resource("/conf/other/metaData");
        context.currentResource(other);
        final List<Modification> untouched = new ArrayList<>(List.of(Modification.onModified("/conf/other/metaData/a/jsonPath")));
        processor.process(context.request(), untouched);
        assertEquals(1, untouched.size());
        assertFalse(other.getChild("metaData").getValueMap().containsKey("combinedVerificationConfiguration"));
    }
}

/*
 * STAND-IN for AEM's workflow engine. Not part of the product: it runs a model's steps in order
 * as the engine does, finding each step's process by its process.label, and polls an external
 * process with hasFinished until it is done before calling handleResult.
 */
package com.cytevik.stubs.aem;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.Workflow;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.exec.WorkflowExternalProcess;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.adobe.granite.workflow.metadata.SimpleMetaDataMap;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

final class WorkflowStandIn {

    private static final int POLLS = 30;
    private static final long POLL_INTERVAL_MILLIS = 1000;

    private final SlingStandIn sling;

    WorkflowStandIn(final SlingStandIn sling) {
        this.sling = sling;
    }

    /** Runs the model at modelPath on the payload; answers the workflow's metadata or the failure. */
    String start(final ResourceResolver resolver, final String modelPath, final String payloadType, final String payload) throws Exception {
        final Resource flow = resolver.getResource(modelPath + "/jcr:content/flow");
        if (flow == null) {
            throw new IllegalArgumentException("No workflow model at " + modelPath);
        }
        final MetaDataMap workflowMetaData = new SimpleMetaDataMap();
        final WorkflowData data = proxy(WorkflowData.class, Map.of("getPayload", payload, "getPayloadType", payloadType,
                "getMetaDataMap", workflowMetaData));
        final String id = "/var/workflow/instances/" + UUID.randomUUID();
        final Workflow workflow = proxy(Workflow.class, Map.of("getId", id, "getWorkflowData", data));
        final WorkItem item = proxy(WorkItem.class, Map.of("getId", id + "/item", "getWorkflow", workflow,
                "getWorkflowData", data, "getMetaDataMap", new SimpleMetaDataMap()));
        final WorkflowSession session = proxy(WorkflowSession.class, Map.of("adaptTo", resolver));

        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("workflow", id);
        try {
            // Steps run in child-node order and any routing is ignored, whereas AEM's engine
            // follows the model's transitions.
            for (Resource step : flow.getChildren()) {
                final MetaDataMap arguments = new SimpleMetaDataMap();
                final Resource metaData = step.getChild("metaData");
                if (metaData != null) {
                    arguments.putAll(metaData.getValueMap());
                }
                run(arguments.get("PROCESS", ""), item, session, arguments);
            }
        } catch (WorkflowException | RuntimeException e) {
            // the engine fails the step with what the process threw
            answer.put("error", e.getMessage() == null ? e.toString() : e.getMessage());
        }
        answer.putAll(workflowMetaData);
        resolver.commit();
        return new GsonBuilder().disableHtmlEscaping().create().toJson(answer);
    }

    private void run(final String label, final WorkItem item, final WorkflowSession session, final MetaDataMap arguments)
            throws WorkflowException, InterruptedException {
        final String filter = "(process.label=" + label + ")";
        final List<WorkflowExternalProcess> external = sling.services(WorkflowExternalProcess.class, filter);
        final List<WorkflowProcess> processes = sling.services(WorkflowProcess.class, filter);
        if (!external.isEmpty()) {
            final WorkflowExternalProcess process = external.get(0);
            final Serializable externalId = process.execute(item, session, arguments);
            if (externalId == null) {
                return;
            }
            // An external step fails with a WorkflowException after 30 one-second polls, a limit
            // set here and not taken from AEM's engine.
            for (int poll = 0; !process.hasFinished(externalId, item, session, arguments); poll++) {
                if (poll == POLLS) {
                    throw new WorkflowException("Step '" + label + "' did not finish after " + POLLS + " polls");
                }
                Thread.sleep(POLL_INTERVAL_MILLIS);
            }
            process.handleResult(externalId, item, session, arguments);
        } else if (!processes.isEmpty()) {
            processes.get(0).execute(item, session, arguments);
        } else {
            throw new WorkflowException("No process registered with label '" + label + "'");
        }
    }

    /** An engine object answering the members the processes call; any other call fails plainly. */
    private static <T> T proxy(final Class<T> type, final Map<String, Object> answers) {
        // Members missing from answers throw UnsupportedOperationException, where AEM's workflow
        // objects implement them.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return type.getSimpleName() + answers.getOrDefault("getId", "");
                case "adaptTo":
                    return ((Class<?>) args[0]).isInstance(answers.get("adaptTo")) ? answers.get("adaptTo") : null;
                default:
                    if (answers.containsKey(method.getName())) {
                        return answers.get(method.getName());
                    }
                    throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName() + " in the workflow stand-in");
            }
        }));
    }
}

/*
 * Builds the Granite UI form fields of a configuration tab from an API specification document
 * fetched over HTTP. readJson downloads the document filtered by a route, fromPath descends to the
 * object whose members are modules, and for each module every non-string property becomes three
 * controls: a checkbox holding a JSONPath into the check response, an operand select and a
 * threshold input. The controls are synthetic resource trees whose name properties place submitted
 * values under nodeNameConfig/relation/metric. Fetch failures and JSON nodes that are not objects
 * are logged and yield an empty list.
 */
package com.cytevik.aem.plugin.impl.ui;

import com.adobe.granite.ui.components.ds.ValueMapResource;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.cytevik.aem.plugin.CytevikService;
import com.cytevik.aem.plugin.contentcheck.ContentCheckCommunicationException;
import com.cytevik.aem.plugin.impl.token.HttpJsonClient;
import com.cytevik.aem.plugin.impl.unpublishcheck.DialogItem;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.client.utils.URIBuilder;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.api.wrappers.ValueMapDecorator;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = WorkflowDialogBuilder.class)
@Slf4j
public class WorkflowDialogBuilder {
  private static final String API_SPEC_URL = "https://api.cytevik.com/v2/documentation/openapi_spec";
  private static final String RT_FIELDSET = "granite/ui/components/coral/foundation/form/fieldset";
  private static final String RT_CHECKBOX = "granite/ui/components/coral/foundation/form/checkbox";
  private static final String RT_SELECT = "granite/ui/components/coral/foundation/form/select";
  private static final String RT_OPTIONS_AUTO_COMPLETE = "granite/ui/components/coral/foundation/form/autocomplete/list";
  private static final String RT_NUMBER_FIELD = "granite/ui/components/coral/foundation/form/numberfield";
  @Reference
  private CytevikService cytevikService;
  @Reference
  private HttpJsonClient jsonClient;

  /**
   * Returns a single fieldset at parentPath whose items child holds the fields of all modules, or
   * an empty list after logging when the fetch fails or a node that should be an object is not
   * one; only these two exception types are caught.
   */
  public List<Resource> buildConfigurationTab(String apiRouteFilter, String responseRootForDialog, String nodeNameConfig, String parentPath, String moduleParentName, ResourceResolver resourceResolver) {
    try {
      JsonObject root = readJson(apiRouteFilter);
      return Collections.singletonList(DialogItem.builder()
                                               .resourceResolver(resourceResolver)
                                               .resourceType(RT_FIELDSET)
                                               .path(parentPath)
                                               .child(DialogItem.builder()
                                                              .resourceResolver(resourceResolver)
                                                              .path(parentPath + "/items")
                                                              .children(buildModuleTabs(root, parentPath + "/items", responseRootForDialog, moduleParentName, resourceResolver, nodeNameConfig))
                                                              .build())
                                               .build());
    } catch (IllegalStateException e) {
      log.error(e.getMessage(), e);
    } catch (ContentCheckCommunicationException e) {
      log.error("Error retrieving Unpublish Check data model", e);
    }
    return Collections.emptyList();
  }

  private List<Resource> buildModuleTabs(JsonObject root, String parentPath, String responseRootForDialog, String moduleParentName, ResourceResolver resourceResolver, String nodeNameConfig) {
    List<Resource> items = new ArrayList<>();
    // responseRootForDialog is a dot path into the document, so a.b selects root.a.b; every member
    // of that object is treated as a module and must itself be an object, and modules are visited
    // in the document's member order.
    JsonObject allRelationProps = fromPath(root, responseRootForDialog);
    for (Map.Entry<String, JsonElement> module : allRelationProps.entrySet()) {
      String moduleName = module.getKey();
      log.debug("Processing module '{}'", moduleName);
      JsonObject moduleProperties = module.getValue().getAsJsonObject();
      // All modules add their fields to one flat list under the same parentPath.
      items.addAll(buildModuleFields(moduleName,
                                     moduleProperties,
                                     parentPath,
                                     moduleParentName,
                                     resourceResolver,
                                     nodeNameConfig));
    }
    return items;
  }

  private List<Resource> buildModuleFields(String moduleName, JsonObject moduleProperties, String parentPath, String moduleParentName, ResourceResolver resourceResolver, String nodeNameConfig) {
    List<Resource> fields = new ArrayList<>();
    // The stack holds the response path parent.module.metric; for parent r, module m and metric k
    // the joined path is r.m.k, which the checkbox turns into a JSONPath.
    Stack<String> responseJsonPath = new Stack<>();
    responseJsonPath.push(moduleParentName);
    responseJsonPath.push(moduleName);
    // Each module must carry a properties object whose members are its metrics.
    JsonObject moduleFields = moduleProperties.getAsJsonObject("properties");
    for (Map.Entry<String, JsonElement> moduleResult : moduleFields.entrySet()) {
      JsonObject metricData = moduleResult.getValue().getAsJsonObject();
      // type and description are read before the skip check, so even skipped string properties
      // need both primitives.
      String metricType = metricData.getAsJsonPrimitive("type").getAsString();
      String metricLabel = metricData.getAsJsonPrimitive("description").getAsString();
      if (isUnsupportedMetricType(metricType)) {
        log.debug("Skipping unsupported metric type '{}' of '{}'", metricType, metricLabel);
        // Skipping happens before the push, so no pop is needed on this path.
        continue;
      }
      String moduleMetric = moduleResult.getKey();
      responseJsonPath.push(moduleMetric);
      fields.addAll(buildFieldSetItems(moduleName,
                                       moduleMetric,
                                       metricLabel,
                                       metricType,
                                       parentPath,
                                       String.join(".", responseJsonPath),
                                       resourceResolver,
                                       nodeNameConfig));
      // Popping restores the stack to parent and module before the next metric.
      responseJsonPath.pop();
    }
    return fields;
  }

  /**
   * Only string is skipped; any other unknown type still gets a checkbox, an operand select
   * without options and a number threshold.
   */
  private boolean isUnsupportedMetricType(String metricType) {
    return "string".equals(metricType);
  }

  private List<Resource> buildFieldSetItems(String relationName, String metric, String metricLabel, String metricType, String graniteParentPath, String jsonPath, ResourceResolver resourceResolver, String nodeNameConfig) {
    log.debug("Building field set for {}", jsonPath);
    Resource jsonPathCheckbox = buildEnableCheckbox(relationName, metric, metricLabel, graniteParentPath, metricType, jsonPath, resourceResolver, nodeNameConfig);
    Resource operands = buildOperands(relationName, metric, graniteParentPath, metricType, resourceResolver, nodeNameConfig);
    Resource threshold = buildThreshold(relationName, metric, graniteParentPath, metricType, resourceResolver, nodeNameConfig);
    // The order is fixed as checkbox, operand, threshold; the Granite paths contain only the
    // metric name, while the stored names also carry the relation name.
    return Arrays.asList(jsonPathCheckbox, operands, threshold);
  }

  private Resource buildEnableCheckbox(String relationName, String metric, String metricLabel, String graniteParentPath, String metricType, String jsonPath, ResourceResolver resourceResolver, String nodeNameConfig) {
    // For response path r.m.k the value is $.r.m.k, and for an array $.r.m.k.length().
    String value = "$." + jsonPath;
    // arrays are compared by their element count
    if ("array".equals(metricType)) {
      value += ".length()";
    }
    // An empty uncheckedValue makes an unchecked box submit an empty string instead of leaving the
    // stored path in place.
    return DialogItem.builder()
                   .resourceResolver(resourceResolver)
                   .path(graniteParentPath + "/" + metric + "/jsonPath")
                   .resourceType(RT_CHECKBOX)
                   .property("text", metricLabel)
                   .property("name", nodeNameConfig + "/" + relationName + "/" + metric + "/jsonPath")
                   .property("value", value)
                   .property("uncheckedValue", "")
                   .build();
  }

  private Resource buildOperands(String relationName, String metric, String graniteParentPath, String metricType, ResourceResolver resourceResolver, String nodeNameConfig) {
    String graniteResourcePath = graniteParentPath + "/" + metric + "/operand";
    // The submitted choice lands at nodeNameConfig/relation/metric/operand, beside the jsonPath
    // and threshold values.
    String propertyStoreLocation = nodeNameConfig + "/" + relationName + "/" + metric + "/operand";

    // The autocomplete-list child has no properties or children; the selectable entries live in
    // the separate items child built below.
    ValueMapResource optionsAutoComplete = new ValueMapResource(resourceResolver,
                                                                graniteResourcePath + "/options",
                                                                RT_OPTIONS_AUTO_COMPLETE,
                                                                new ValueMapDecorator(new HashMap<>()),
                                                                Collections.emptyList());

    List<Resource> options = new ArrayList<>();

    if ("boolean".equals(metricType)) {
      // Booleans allow only equality; option values are the operator symbols themselves.
      options.add(createOptionValue(resourceResolver, graniteResourcePath + "/items/eq", "Is", "=="));
    } else if ("integer".equals(metricType) || "array".equals(metricType)) {
      // Arrays get the numeric comparisons because their checkbox value ends in length().
      options.add(createOptionValue(resourceResolver, graniteResourcePath + "/items/lt", "Less than", "<"));
      options.add(createOptionValue(resourceResolver, graniteResourcePath + "/items/le", "Less than or equal", "<="));
      options.add(createOptionValue(resourceResolver, graniteResourcePath + "/items/eq", "Equals", "=="));
      options.add(createOptionValue(resourceResolver, graniteResourcePath + "/items/gt", "Greater than", ">"));
      options.add(createOptionValue(resourceResolver, graniteResourcePath + "/items/ge", "Greater than or equal", ">="));
    } else {
      // Any other type still yields a select, with an empty items child.
      log.warn("Unmatched metricType {}, skipping options", metricType);
    }

    ValueMapResource items = new ValueMapResource(resourceResolver,
                                                  graniteResourcePath + "/items",
                                                  null,
                                                  new ValueMapDecorator(new HashMap<>()),
                                                  options);
    ValueMap operandProperties = new ValueMapDecorator(new HashMap<>());
    // emptyOption false adds no blank entry to the select.
    operandProperties.put("emptyOption", false);
    operandProperties.put("fieldDescription", "The comparison operand");
    operandProperties.put("fieldLabel", "Operand");
    operandProperties.put("name", propertyStoreLocation);

    return new ValueMapResource(resourceResolver,
                                graniteResourcePath,
                                RT_SELECT,
                                operandProperties,
                                Arrays.asList(optionsAutoComplete, items));
  }

  private Resource buildThreshold(String relationName, String metric, String graniteParentPath, String metricType, ResourceResolver resourceResolver, String nodeNameConfig) {
    log.debug("Building threshold for type {}", metricType);
    String resourceType;
    String graniteResourcePath = graniteParentPath + "/" + metric + "/threshold";
    String propertyStoreLocation = nodeNameConfig + "/" + relationName + "/" + metric + "/threshold";

    ValueMap thresholdProperties = new ValueMapDecorator(new HashMap<>());
    List<Resource> childResources = new ArrayList<>();

    // Booleans get a radio group with true and false entries whose submitted values are those
    // strings.
    if ("boolean".equals(metricType)) {
      resourceType = "granite/ui/components/coral/foundation/form/radiogroup";

      Resource trueItem = createOptionValue(resourceResolver, graniteResourcePath + "/items/true", "true", "true");
      Resource falseItem = createOptionValue(resourceResolver, graniteResourcePath + "/items/false", "false", "false");
      ValueMapResource itemsRes = new ValueMapResource(resourceResolver, graniteResourcePath + "/items", null, new ValueMapDecorator(Collections.emptyMap()), Arrays
        .asList(trueItem, falseItem));
      childResources.add(itemsRes);
    } else {
      resourceType = RT_NUMBER_FIELD;
      // Every non-boolean type, including unknown ones, gets a number field; min is stored as the
      // string 0, restricting input to zero or more.
      thresholdProperties.put("min", "0");
    }

    thresholdProperties.put("fieldLabel", "Value");
    thresholdProperties.put("name", propertyStoreLocation);
    return new ValueMapResource(resourceResolver,
                                graniteResourcePath,
                                resourceType,
                                thresholdProperties,
                                childResources);
  }

  /**
   * text is the label shown and value the string submitted for the option.
   */
  private static Resource createOptionValue(ResourceResolver resourceResolver, String path, String text, String value) {
    return DialogItem.builder()
                   .resourceResolver(resourceResolver)
                   .path(path)
                   .property("text", text)
                   .property("value", value)
                   .build();
  }

  JsonObject readJson(String apiRouteFilter) throws ContentCheckCommunicationException {
    try {
      // URIBuilder encodes apiRouteFilter as the routefilter query parameter.
      URI uri = new URIBuilder(API_SPEC_URL).addParameter("routefilter", apiRouteFilter).build();
      // Headers and both timeouts are read from the injected service on each call.
      return jsonClient.getJsonResponse(uri, cytevikService.getAdditionalHttpHeaders(), cytevikService.getConnectTimeoutInMillis(), cytevikService
        .getSocketTimeoutInMillis());
    } catch (URISyntaxException | IOException e) {
      // Both checked failures become ContentCheckCommunicationException, which
      // buildConfigurationTab catches; Gson's unchecked parse errors pass through unwrapped.
      throw new ContentCheckCommunicationException(e);
    }
  }

  // walks down nested objects along a dot-separated path
  private static JsonObject fromPath(JsonObject start, String jsonPath) {
    JsonObject target = start;
    // The dot is escaped because split takes a regular expression, so a.b.c gives three lookups.
    for (String s : jsonPath.split("\\.")) {
      // getAsJsonObject returns null for a missing member, so a missing middle segment fails on
      // the next lookup and a missing last one returns null.
      target = target.getAsJsonObject(s);
    }
    return target;
  }
}

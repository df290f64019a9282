/*
 * Reports configuration and environment details as INFO entries: each value of the plugin's
 * service configuration, the AEM version, the JVM version, and then one entry for each
 * cloud-service configuration page of the plugin's page resource type under /etc/cloudservices.
 * Each such entry holds the page content's properties as JSON, with the stored password masked,
 * plus the paths under /content that reference the configuration. Only a failed resolver login
 * produces a CRITICAL entry; everything else is informational.
 */
package com.cytevik.aem.plugin.impl.healthcheck;

import com.adobe.granite.license.ProductInfoProvider;
import com.google.gson.Gson;
import com.cytevik.aem.plugin.impl.CytevikServiceConfiguration;
import com.cytevik.aem.plugin.impl.healthcheck.core.HealthCheck;
import com.cytevik.aem.plugin.impl.healthcheck.core.Result;
import com.cytevik.aem.plugin.impl.healthcheck.core.ResultLog;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.NonExistingResource;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.metatype.annotations.Designate;

@Designate(ocd = CytevikServiceConfiguration.class)
@Component(service = HealthCheck.class, immediate = true, configurationPid = "com.cytevik.aem.plugin.impl.CytevikServiceImpl")
public class InfoHealthCheck implements HealthCheck {
    protected CytevikServiceConfiguration configuration;

    @Reference
    protected ProductInfoProvider productInfo;
    @Reference
    protected ResourceResolverFactory resolverFactory;

    @Activate
    protected void activate(CytevikServiceConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public Result execute() {
        final ResultLog result = new ResultLog();
        result.add(new ResultLog.Entry(Result.Status.INFO, String.format("overlaySrc: '%s'", this.configuration.overlaySrc())));
        result.add(new ResultLog.Entry(Result.Status.INFO, String.format("xfOverlaySrc: '%s'", this.configuration.xfOverlaySrc())));
        result.add(new ResultLog.Entry(Result.Status.INFO, String.format("newOverlaySrc: '%s'", this.configuration.newOverlaySrc())));
        result.add(new ResultLog.Entry(Result.Status.INFO, String.format("serviceName: '%s'", this.configuration.serviceName())));
        result.add(new ResultLog.Entry(Result.Status.INFO, String.format("globalConfigPath: '%s'", this.configuration.globalConfigPath())));
        // The header array is joined with commas; a null array is printed as 'null'.
        result.add(new ResultLog.Entry(Result.Status.INFO, String.format("additionalHttpHeaders: '%s'", StringUtils.join(this.configuration.additionalHttpHeaders(), ","))));
        result.add(new ResultLog.Entry(Result.Status.INFO, String.format("connectTimeoutInMillis: '%s'", this.configuration.connectTimeoutInMillis())));
        result.add(new ResultLog.Entry(Result.Status.INFO, String.format("socketTimeoutInMillis: '%s'", this.configuration.socketTimeoutInMillis())));
        result.add(new ResultLog.Entry(Result.Status.INFO, String.format("disableNewUIVersion: '%s'", this.configuration.disableNewUIVersion())));
        result.add(new ResultLog.Entry(Result.Status.INFO, String.format("universalEditor: '%s'", this.configuration.universalEditor())));
        result.add(new ResultLog.Entry(Result.Status.INFO, String.format("AEM version: '%s'", this.productInfo.getProductInfo().getVersion())));
        result.add(new ResultLog.Entry(Result.Status.INFO, String.format("Java version: '%s'", ManagementFactory.getRuntimeMXBean().getVmVersion())));
        // The administrative resolver is closed by try-with-resources; only LoginException is
        // turned into an entry, and other failures propagate to the caller.
        try (final ResourceResolver resourceResolver = this.resolverFactory.getAdministrativeResourceResolver(null)) {
            // Each row is a map of column values, and only its jcr:path is used to resolve the
            // node again.
            final Iterator<Map<String, Object>> configs = resourceResolver.queryResources("select * from [cq:PageContent] where isdescendantnode([/etc/cloudservices]) and [sling:resourceType] = 'cytevik/plugin/ui/siteimprovepage'", "JCR-SQL2");
            configs.forEachRemaining(res -> {
                // A row without jcr:path yields an empty path; rows whose path resolves to a
                // NonExistingResource are skipped.
                final String path = String.valueOf(res.getOrDefault("jcr:path", ""));
                final Resource resource = resourceResolver.resolve(path);
                if (!(resource instanceof NonExistingResource)) {
                    // Copied into a HashMap so that the masking and the added usage list never
                    // touch the resource's own ValueMap.
                    final Map<String, Object> properties = new HashMap<>(resource.getValueMap());
                    // Replaces the value only when the key is present with a non-null value; pages
                    // without a stored password gain no key.
                    properties.computeIfPresent("contentCheckPassword", (k, v) -> "*** hidden ***");
                    final ArrayList<Object> usages = new ArrayList<>();
                    // The list is stored before it is filled; Gson serializes it afterwards, so
                    // the JSON includes every usage found.
                    properties.put("Generated-CloudConfigUsages", usages);
                    // single quotes are doubled to keep the path a plain JCR-SQL2 literal
                    final Iterator<Map<String, Object>> configured = resourceResolver.queryResources(String.format("select * from [nt:base] where isdescendantnode([/content]) and [cq:cloudserviceconfigs] = '%s'", resource.getParent().getPath().replace("'", "''")), "JCR-SQL2");
                    configured.forEachRemaining(c -> usages.add(String.valueOf(c.getOrDefault("jcr:path", ""))));
                    // Serializes every remaining property together with the usage list into one
                    // JSON string for this configuration.
                    result.add(new ResultLog.Entry(Result.Status.INFO, String.format("Cloud config '%s': '%s'", path, new Gson().toJson(properties))));
                }
            });
        } catch (LoginException e) {
            // Login failure skips the whole cloud-configuration section, while the configuration
            // and version entries added above remain.
            result.add(new ResultLog.Entry(Result.Status.CRITICAL, String.format("Unable to login resolver: '%s'", e.getMessage())));
        }

        return new Result(result);
    }
}

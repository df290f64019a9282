package com.cytevik.aem.plugin.impl;

import com.day.cq.commons.inherit.HierarchyNodeInheritanceValueMap;
import com.day.cq.wcm.webservicesupport.Configuration;
import com.day.cq.wcm.webservicesupport.ConfigurationManager;

import java.util.Iterator;
import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.sling.api.resource.Resource;
import org.osgi.service.component.annotations.Component;

/**
 * Resolves the Cytevik cloud service configuration for a page. It first looks in
 * cq:cloudserviceconfigs, inherited up the content tree. If that finds nothing, it falls back to
 * matching the page path against each configuration's activePaths.
 */
@Slf4j
@Component(service = CloudConfigurationRetriever.class)
public class CloudConfigurationRetriever {

    /**
     * Finds the cloud service configuration for a page, falling back to a lookup by active path.
     *
     * @param pageContentResource The <strong>page content resource</strong> resource to start the search, typically the resource for jcr:content of the page
     * @param cloudServiceName    name of the cloud service
     * @param pagePath            The <strong>page path</strong> at which the search starts, typically the path of the parent of jcr:content for the pageContentResource
     * @return optional cloud configuration
     */
    Optional<Configuration> findConfiguration(@Nonnull Resource pageContentResource, @Nonnull String cloudServiceName, @Nonnull String pagePath) {
        Optional<Configuration> optionalCloudServiceConfiguration = this.findConfiguration(pageContentResource, cloudServiceName);
        //Only the _first_ configuration that matches is used.
        if (!optionalCloudServiceConfiguration.isPresent()) {
            log.debug("No cloud service configuration present on page, trying to find matching configuration by path with page path '{}'", pagePath);
            optionalCloudServiceConfiguration = this.findConfigurationBasedOnActivePath(pageContentResource, pagePath);
        }
        return optionalCloudServiceConfiguration;
    }

    /**
     * Returns empty when the resolver cannot adapt to ConfigurationManager, or when no listed
     * configuration belongs to serviceName.
     */
    Optional<Configuration> findConfiguration(@Nonnull Resource pageContentResource, String serviceName) {
        ConfigurationManager configurationManager = pageContentResource.getResourceResolver().adaptTo(ConfigurationManager.class);
        if (configurationManager != null) {
            final HierarchyNodeInheritanceValueMap pageProperties = new HierarchyNodeInheritanceValueMap(pageContentResource);
            // The empty-array default covers pages where neither the page nor any ancestor sets
            // the property.
            final String[] allServices = pageProperties.getInherited("cq:cloudserviceconfigs", ArrayUtils.EMPTY_STRING_ARRAY);
            return Optional.ofNullable(configurationManager.getConfiguration(serviceName, allServices));
        }
        return Optional.empty();
    }


    /**
     * Returns empty when there is no ConfigurationManager, no configurations, or no configuration
     * with a matching prefix.
     */
    Optional<Configuration> findConfigurationBasedOnActivePath(Resource pageContentResource, String pagePath) {
        ConfigurationManager configurationManager = pageContentResource.getResourceResolver().adaptTo(ConfigurationManager.class);
        //There may be multiple configurations below '/etc/cloudservices/cytevik'; the first one with a matching active path wins.
        if (configurationManager != null) {
            Iterator<Configuration> configurations = configurationManager.getConfigurations("/etc/cloudservices/cytevik");
            while (configurations.hasNext()) {
                Configuration configCandidate = configurations.next();
                log.debug("Checking configuration '{}' for page path '{}'", configCandidate.getPath(), pagePath);
                final String[] activePaths = configCandidate.get("activePaths", new String[]{});
                for (String activePath : activePaths) {
                    // This is a plain string prefix test, so "/content/site" also matches
                    // "/content/site-b/page". An empty activePath matches every page.
                    if (pagePath.startsWith(activePath)) {
                        log.debug("Found matching configuration '{}' for page path '{}' based on active path '{}'", configCandidate.getPath(), pagePath, activePath);
                        return Optional.of(configCandidate);
                    }
                }
            }
        }
        return Optional.empty();
    }

}

package com.cytevik.aem.plugin.impl;

import java.util.Collections;

import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Opens resource resolvers for the bundle's service user; AEM maps the subservice
 * {@value #SUBSERVICE} of this bundle to that user. Callers close what they get.
 */
@Component(service = CytevikServiceResourceResolverProvider.class)
public class CytevikServiceResourceResolverProvider {

    static final String SUBSERVICE = "cytevik-service";

    @Reference
    private ResourceResolverFactory resourceResolverFactory;

    public ResourceResolver getServiceResolver() throws LoginException {
        return resourceResolverFactory.getServiceResourceResolver(
                Collections.singletonMap(ResourceResolverFactory.SUBSERVICE, SUBSERVICE));
    }
}

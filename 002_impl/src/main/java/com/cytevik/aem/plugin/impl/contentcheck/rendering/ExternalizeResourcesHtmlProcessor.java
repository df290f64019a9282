/*
 * Prefixes script and stylesheet URLs that start with a single slash with the domain configured
 * for the document's resource path, so those files load from that domain. processHtml looks the
 * domain up in the context configuration from CytevikService, then runs externalize once for
 * scripts and once for stylesheets. A disabled configuration or an empty domain leaves the
 * document untouched.
 */
package com.cytevik.aem.plugin.impl.contentcheck.rendering;

import com.cytevik.aem.plugin.CytevikService;
import com.cytevik.aem.plugin.contentcheck.rendering.HtmlDocument;
import com.cytevik.aem.plugin.contentcheck.rendering.HtmlProcessor;
import com.cytevik.aem.plugin.contentcheck.rendering.ResourceRenderer;

import org.apache.commons.lang3.StringUtils;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.metatype.annotations.Designate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses externalized css and javascript of the current html document
 */
@Component(service = HtmlProcessor.class)
@Designate(ocd = ExternalizeResourceHtmlProcessorConfiguration.class)
public class ExternalizeResourcesHtmlProcessor implements HtmlProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(ExternalizeResourcesHtmlProcessor.class);

    @Reference
    private CytevikService cytevikService;

    /**
     * Set on activation and on each modification; processHtml reads its enabled flag before doing
     * anything else.
     */
    private ExternalizeResourceHtmlProcessorConfiguration config;

    @Activate
    @Modified
    public void activate(ExternalizeResourceHtmlProcessorConfiguration config) {
        this.config = config;
    }

    @Override
    public HtmlDocument processHtml(HtmlDocument doc, ResourceRenderer resourceRenderer) {
        if (!config.isEnabled()) {
            LOG.debug("Disabled externalizing, not changing document");
            return doc;
        }

        final String resourcePath = doc.getResourcePath();
        // Looked up per document, so pages under different context configurations can get
        // different domains.
        final String domain = cytevikService.getContextConfiguration(resourcePath).getDomain();

        if (StringUtils.isNotEmpty(domain)) {
            LOG.info("Adding external domain '{}' on resource '{}')", domain, resourcePath);

            // [^\/] after the leading slash excludes protocol-relative "//host" sources and
            // stylesheets.
            externalize(doc, "script[src~=^\\/[^\\/]+]", "src", domain);
            externalize(doc, "link[rel=stylesheet][href~=^\\/[^\\/].*\\.css(\\?.+)?$]", "href", domain);
        } else {
            LOG.warn("No domain present in configuration for '{}', not externalizing anything.", resourcePath);
        }

        return doc;
    }

    /**
     * Each match gets the domain prepended as is: with domain D and src /js/app.js the result is
     * D/js/app.js, and a domain ending in a slash would give a doubled slash.
     */
    private static void externalize(final HtmlDocument document, final String selector, final String attribute, final String url) {
        document.select(selector, el -> {
            final String internalSrc = el.attr(attribute);
            final String externalSrc = url + internalSrc;

            el.attr(attribute, externalSrc);

            LOG.debug("Mapped '{}'->'{}'", internalSrc, externalSrc);
        });
    }
}

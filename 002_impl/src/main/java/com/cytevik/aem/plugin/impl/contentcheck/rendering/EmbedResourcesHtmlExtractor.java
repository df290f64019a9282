/*
 * Collects the stylesheets and scripts that a rendered HtmlDocument references by root-relative
 * URL, and returns their bytes keyed by the exact href or src value. Elements whose value starts
 * with a blocklist prefix are dropped. Paths starting with a resourcesForRenderer prefix are
 * fetched through the supplied ResourceRenderer. All others are read from the jcr:data property of
 * their jcr:content child, using a service resolver opened for the call. Loaded bytes go into a
 * shared map whose entries expire ten minutes after insertion. activate replaces this map on every
 * configuration change.
 */
package com.cytevik.aem.plugin.impl.contentcheck.rendering;

import com.cytevik.aem.plugin.contentcheck.rendering.HtmlDocument;
import com.cytevik.aem.plugin.contentcheck.rendering.HtmlElement;
import com.cytevik.aem.plugin.contentcheck.rendering.HtmlExtractor;
import com.cytevik.aem.plugin.contentcheck.rendering.ResourceRenderer;
import com.cytevik.aem.plugin.impl.CytevikServiceResourceResolverProvider;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.map.PassiveExpiringMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.metatype.annotations.Designate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
        service = HtmlExtractor.class
)
@Designate(
        ocd = EmbedResourcesHtmlProcessorConfiguration.class
)
public class EmbedResourcesHtmlExtractor implements HtmlExtractor {

    private static final Logger LOG = LoggerFactory.getLogger(EmbedResourcesHtmlExtractor.class);

    @Reference
    private CytevikServiceResourceResolverProvider cytevikServiceResourceResolverProvider;

    private EmbedResourcesHtmlProcessorConfiguration config;
    /**
     * Keys are raw attribute values, query string included, so "/a.css?v=1" and "/a.css?v=2" are
     * cached separately. Empty results are cached too.
     */
    private Map<String, byte[]> cache;

    @Activate
    @Modified
    public void activate(EmbedResourcesHtmlProcessorConfiguration config) {
        this.config = config;
        // The synchronized wrapper lets concurrent getResources calls share the cache under a
        // single lock.
        this.cache = Collections.synchronizedMap(
                new PassiveExpiringMap<>(10L, TimeUnit.MINUTES)
        );
    }

    @Override
    public Map<String, byte[]> getResources(HtmlDocument doc, ResourceRenderer resourceRenderer) {
        Map<String, byte[]> resources = new HashMap<>();
        // A LoginException is only logged, so the caller gets an empty map rather than an
        // exception.
        try (final ResourceResolver resourceResolver = cytevikServiceResourceResolverProvider.getServiceResolver()) {


            final Map<String, byte[]> cssByPath = cssResources(doc)
                    .filter(this::isCssNotBlacklisted)
                    .distinct()
                    .collect(Collectors.toMap(
                            el -> el.attr("href"),
                            el -> getContent(el.attr("href"), resourceRenderer, resourceResolver),
                            (first, second) -> first));

            final Map<String, byte[]> jsByPath = jsResources(doc)
                    .filter(this::isJsNotBlacklisted)
                    .distinct()
                    .collect(Collectors.toMap(
                            el -> el.attr("src"),
                            el -> getContent(el.attr("src"), resourceRenderer, resourceResolver),
                            (first, second) -> first));

            resources.putAll(cssByPath);
            // A key present in both maps keeps the script value, because it is added last.
            resources.putAll(jsByPath);
        } catch (LoginException e) {
            LOG.error("Could not login with cytevik service user, unable to load css and js into memory.", e);
        }
        return resources;
    }

    private static Stream<HtmlElement> cssResources(final HtmlDocument doc) {
        return doc.select("link[rel=stylesheet][href~=^\\/.+\\.css(\\?.+)?$]");
    }

    private static Stream<HtmlElement> jsResources(final HtmlDocument doc) {
        // Any src starting with "/" is selected, including protocol-relative "//host/x.js" values,
        // which the default blocklist entry "//" then excludes.
        return doc.select("script[src^=/]");
    }

    /*
     * Checks if content has already been read.
     */
    private byte[] getContent(
            final String resourcePath,
            final ResourceRenderer resourceRenderer,
            final ResourceResolver resourceResolver) {
        // The synchronized map runs the loader while holding its lock. Loads of different paths
        // therefore wait on each other, and each path is loaded at most once until its entry
        // expires.
        return cache.computeIfAbsent(
                resourcePath,
                k -> getStringContent(k, resourceRenderer, resourceResolver)
                        .getBytes(StandardCharsets.UTF_8)
        );
    }

    /**
     * Paths listed in resourcesForRenderer are rendered through Sling. All others read jcr:data
     * from the jcr:content child of the path without its query string. A failed render yields "".
     */
    private String getStringContent(String resourcePath, ResourceRenderer resourceRenderer, ResourceResolver resourceResolver) {
        if (needsRenderer(resourcePath)) {
            LOG.debug("Getting content via renderer for '{}'", resourcePath);
            return resourceRenderer
                    .getRawRenderedResource(resourcePath).orElse("");

        } else {
            LOG.debug("Getting content via jcr:data for '{}'", resourcePath);
            final ValueMap properties = resourceResolver
                    .resolve(StringUtils.substringBefore(resourcePath, "?") + "/jcr:content").getValueMap();
            return convertJcrDataToString(properties);
        }
    }

    boolean needsRenderer(String sourcePath) {
        // Matching is a plain prefix test. With the default "/etc.clientlibs",
        // "/etc.clientlibs/site/main.js" is rendered rather than read from jcr:data.
        return Arrays.stream(this.config.resourcesForRenderer())
                .anyMatch(rendererEntry -> StringUtils.startsWith(sourcePath, rendererEntry));
    }

    boolean isCssNotBlacklisted(HtmlElement sourceElement) {
        return isNotBlackListed(sourceElement, "href");
    }

    boolean isJsNotBlacklisted(HtmlElement sourceElement) {
        return isNotBlackListed(sourceElement, "src");
    }

    private boolean isNotBlackListed(HtmlElement sourceElement, String sourceAttribute) {
        // A missing attribute reads as "" from jsoup. An empty blocklist entry matches every
        // value, because startsWith(x, "") is true.
        return Arrays.stream(config.blocklist())
                .noneMatch(blacklistEntry ->
                        StringUtils.startsWith(sourceElement.attr(sourceAttribute), blacklistEntry));
    }

    private static String convertJcrDataToString(final ValueMap properties) {
        final Optional<InputStream> optionalInputstream =
                Optional.ofNullable(properties.get("jcr:data", InputStream.class));
        String result = "";
        if (optionalInputstream.isPresent()) {
            // The \A delimiter makes the whole stream a single token. An empty stream leaves
            // hasNext false, so the result stays "". Closing the Scanner also closes the stream.
            try (Scanner s =
                         new Scanner(optionalInputstream.get(), "UTF-8").useDelimiter("\\A")) {
                if (s.hasNext()) {
                    result = s.next();
                }
            }
        }
        return result;
    }
}

/*
 * Replaces linked stylesheets and scripts whose source starts with a slash with inline style and
 * script elements holding the file's text. processHtml runs a CSS pass and then a JavaScript pass.
 * Each pass drops elements whose attribute starts with a blacklist prefix, fetches the text and
 * swaps the element. Text comes from the ResourceRenderer for paths with a configured renderer
 * prefix, and otherwise from jcr:data read through one service resolver shared by both passes.
 * activate must run before processHtml, because processHtml reads the stored configuration.
 */
package com.cytevik.aem.plugin.impl.contentcheck.rendering;

import com.cytevik.aem.plugin.contentcheck.rendering.HtmlDocument;
import com.cytevik.aem.plugin.contentcheck.rendering.HtmlElement;
import com.cytevik.aem.plugin.contentcheck.rendering.HtmlProcessor;
import com.cytevik.aem.plugin.contentcheck.rendering.ResourceRenderer;
import com.cytevik.aem.plugin.impl.CytevikServiceResourceResolverProvider;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Optional;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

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

/**
 * Embeds css and javascript of the current html document
 */

@Component(service = HtmlProcessor.class)
@Designate(ocd = EmbedResourcesHtmlProcessorConfiguration.class)
public class EmbedResourcesHtmlProcessor implements HtmlProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(EmbedResourcesHtmlProcessor.class);
    /**
     * Captures the target of url(...) with or without quotes, but the lookahead skips values
     * beginning with data, http (so https too) or a slash, so only relative references such as
     * url('img/a.png') are captured, here as img/a.png.
     */
    private static final String URL_REGEX = "url\\((?!['\"]?(?:data|http|\\/):?)['\"]?([^'\"\\)]*)['\"]?\\)";
    private static final Pattern URL_PATTERN = Pattern.compile(URL_REGEX);

    @Reference
    private CytevikServiceResourceResolverProvider cytevikServiceResourceResolverProvider;

    /**
     * Replaced as a whole on each activation or modification, and every switch and list that
     * processHtml consults is read from it.
     */
    private EmbedResourcesHtmlProcessorConfiguration config;

    @Activate
    @Modified
    public void activate(EmbedResourcesHtmlProcessorConfiguration config) {
        this.config = config;
    }

    @Override
    public HtmlDocument processHtml(HtmlDocument doc, ResourceRenderer resourceRenderer) {
        if (!config.isEnabled()) {
            LOG.info("Processor is disabled, skipping transformation of {}", doc.getResourcePath());
            return doc;
        }

        final String resourcePath = doc.getResourcePath();
        long start = System.nanoTime();
        LOG.debug("Start processing html for resource path {}", resourcePath);
        // The resolver is opened once and closed after both passes, and the streams are consumed
        // inside the try so every jcr:data read happens while it is open. If the login fails,
        // nothing is embedded and the document is returned unchanged.
        try (final ResourceResolver resourceResolver = cytevikServiceResourceResolverProvider.getServiceResolver()) {

            if (config.embedCss()) {
                LOG.debug("Embedding css resources on {}", resourcePath);
                cssResources(doc)
                        .filter(this::isCssNotBlacklisted)
                        .forEach(el -> handleCss(doc, el, resourceRenderer, resourceResolver));
            }

            if (config.embedJavascript()) {
                LOG.debug("Embedding javascript resources on {}", resourcePath);
                jsResources(doc)
                        .filter(this::isJsNotBlacklisted)
                        .forEach(el -> handleJs(doc, el, resourceRenderer, resourceResolver));
            }
        } catch (LoginException e) {
            LOG.error(e.getMessage(), e);
        }

        LOG.debug("End processing html for resource path {} in {}ms", resourcePath, getMillisElapsed(start));
        return doc;
    }

    private void handleCss(HtmlDocument doc, HtmlElement htmlElement, ResourceRenderer resourceRenderer, ResourceResolver resourceResolver) {
        final String cssPath = htmlElement.attr("href");
        String renderedContent = getContent(cssPath, resourceRenderer, resourceResolver);

        // rewrite relative paths in url() against the folder of the css file
        Matcher m = URL_PATTERN.matcher(renderedContent);
        StringBuffer sb = new StringBuffer(renderedContent.length());
        // Example: cssPath /etc/site/main.css gives parent /etc/site, so url(img/a.png) becomes
        // url('/etc/site/img/a.png'), while absolute and data URLs are left as they were.
        String parent = StringUtils.substringBeforeLast(cssPath, "/");
        while (m.find())
        {
            m.appendReplacement(sb, "url('" + parent + "/$1')");
        }
        // appendTail copies the text after the last match; without it the rest of the stylesheet
        // would be dropped.
        m.appendTail(sb);
        renderedContent = sb.toString();

        replaceElement(doc, htmlElement, renderedContent, "style", "text/css");
    }

    private static Stream<HtmlElement> cssResources(HtmlDocument doc) {
        // Selects links whose href starts with a slash and ends in .css, optionally followed by a
        // query string, for example /a/b.css?v=1.
        return doc.select("link[rel=stylesheet][href~=^\\/.+\\.css(\\?.+)?$]");
    }

    private static Stream<HtmlElement> jsResources(HtmlDocument doc) {
        return doc.select("script[src^=/]");
    }


    private void handleJs(HtmlDocument doc, HtmlElement htmlElement, ResourceRenderer resourceRenderer, ResourceResolver resourceResolver) {
        final String jsPath = htmlElement.attr("src");
        final String renderedContent = getContent(jsPath, resourceRenderer, resourceResolver);
        replaceElement(doc, htmlElement, renderedContent, "script", "application/javascript");
    }

    private void replaceElement(HtmlDocument doc, HtmlElement htmlElement, String renderedContent, String elementName, String type) {
        // Empty content, from a missing resource or an empty render, leaves the original element
        // in place instead of inserting an empty tag.
        if (StringUtils.isNotEmpty(renderedContent)) {
            final HtmlElement targetElement = doc.create(elementName);
            targetElement.attr("type",type);
            if("text/css".equals(type))
                targetElement.attr("rel", "stylesheet");

            targetElement.data(renderedContent);

            htmlElement.replaceWith(targetElement);
        }
    }

    private String getContent(String resourcePath, ResourceRenderer resourceRenderer, ResourceResolver resourceResolver) {
        if (needsRenderer(resourcePath)) {
            LOG.debug("Getting content via renderer for '{}'", resourcePath);
            // The path goes to the renderer with its query string intact, and an empty Optional
            // becomes an empty string.
            return resourceRenderer.getRenderedResource(resourcePath).orElse("");
        }

        LOG.debug("Getting content via jcr:data for '{}'", resourcePath);
        // Reads the file body from the jcr:content child of the given path, without its query string.
        final ValueMap properties = resourceResolver.resolve(StringUtils.substringBefore(resourcePath, "?") + "/jcr:content").getValueMap();
        return convertJcrDataToString(properties);
    }

    boolean needsRenderer(String resourcePath) {
        // Plain prefix match against each configured entry; with an empty list every resource is
        // read from jcr:data.
        return Arrays.stream(config.resourcesForRenderer())
                .anyMatch(rendererEntry -> StringUtils.startsWith(resourcePath, rendererEntry));
    }
        
    boolean isCssNotBlacklisted(HtmlElement sourceElement) {
        return isNotBlackListed(sourceElement, "href");
    }

    boolean isJsNotBlacklisted(HtmlElement sourceElement) {
        return isNotBlackListed(sourceElement, "src");
    }

    /**
     * An element is kept when its attribute starts with none of the blacklist prefixes, so an
     * empty blacklist keeps everything.
     */
    private boolean isNotBlackListed(HtmlElement sourceElement, final String sourceAttribute) {
        return Arrays.stream(config.blacklist())
                .noneMatch(blacklistEntry -> StringUtils.startsWith(sourceElement.attr(sourceAttribute), blacklistEntry));
    }


    /**
     * Returns an empty string when the jcr:data property is absent.
     */
    private static String convertJcrDataToString(ValueMap properties) {
        final Optional<InputStream> optionalInputstream = Optional.ofNullable(properties.get("jcr:data", InputStream.class));
        String result = "";
        if (optionalInputstream.isPresent()) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token, and an empty stream leaves the result empty. Closing the
            // scanner also closes the stream.
            try (Scanner scanner = new Scanner(optionalInputstream.get(), "UTF-8").useDelimiter("\\A")) {
                if (scanner.hasNext()) {
                    result = scanner.next();
                }
            }
        }
        return result;
    }

    private static long getMillisElapsed(long start) {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
    }
}

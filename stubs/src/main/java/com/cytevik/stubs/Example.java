/*
 * EXAMPLE for other bundles, on the AEM stand-in (stubs only): calls the services the bundles
 * register — CytevikService, ResourceRenderer and HtmlProcessor — for the page named on the
 * command line, and prints what they return.
 */
package com.cytevik.stubs;

import com.cytevik.aem.plugin.CytevikContextConfiguration;
import com.cytevik.aem.plugin.CytevikService;
import com.cytevik.aem.plugin.contentcheck.rendering.HtmlDocument;
import com.cytevik.aem.plugin.contentcheck.rendering.HtmlProcessor;
import com.cytevik.aem.plugin.contentcheck.rendering.ResourceRenderer;
import com.cytevik.aem.plugin.impl.contentcheck.rendering.HtmlDocumentImpl;
import com.cytevik.stubs.aem.AemStandIn;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class Example {

    private Example() {}

    public static void main(final String[] args) {
        try {
            run(args);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    @SuppressWarnings("deprecation")
    private static void run(final String[] args) throws Exception {
        final String page = args.length > 0 ? args[0] : "/content/site/en";
        // an API stand-in of its own, on a free port, so a running stand-in is not disturbed
        System.setProperty("api.port", System.getProperty("api.port", "0"));
        final AemStandIn aem = new AemStandIn();
        aem.start();

        final CytevikService cytevik = aem.getService(CytevikService.class);
        System.out.println("== CytevikService");
        System.out.println("overlay script:        " + cytevik.getOverlaySrc());
        System.out.println("token request URL:     " + cytevik.getAccessTokenRequestUrl());
        System.out.println("token:                 " + cytevik.getToken());
        System.out.println("additional headers:    " + cytevik.getAdditionalHttpHeaders());
        System.out.println("timeouts (ms):         connect " + cytevik.getConnectTimeoutInMillis() + ", socket " + cytevik.getSocketTimeoutInMillis());
        System.out.println("universal editor:      " + cytevik.isUniversalEditorEnabled());
        final CytevikContextConfiguration configuration = cytevik.getContextConfiguration(page);
        System.out.println("context of " + page + ": domain '" + configuration.getDomain() + "', public URL '"
                + configuration.getPublicUrl() + "', content check " + configuration.canContentCheck());

        final ResourceRenderer renderer = aem.getService(ResourceRenderer.class);
        System.out.println("== ResourceRenderer");
        final String rendered = renderer.getRenderedResource(page + ".html").orElse("");
        final String raw = renderer.getRawRenderedResource(page + ".html").orElse("");
        System.out.println("rendered: " + rendered.length() + " characters");
        System.out.println(rendered);
        System.out.println("raw:      " + raw.length() + " characters");
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(renderer.getRenderedResourceAsZip(page + ".html")))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                System.out.println("zip entry: " + entry.getName() + " (" + zip.readAllBytes().length + " bytes)");
            }
        }

        System.out.println("== HtmlProcessor");
        for (HtmlProcessor processor : aem.getServices(HtmlProcessor.class, null)) {
            final HtmlDocument document = processor.processHtml(new HtmlDocumentImpl(page, raw), renderer);
            System.out.println(processor.getClass().getSimpleName() + ":");
            document.select("script[src], link[rel=stylesheet]", element ->
                    System.out.println("  " + (element.attr("src").isEmpty() ? element.attr("href") : element.attr("src"))));
        }
    }
}

/*
 * Tests the rendering side of content checks against a mocked JCR site that has a head fragment,
 * one text component and three binary assets. setUp creates and commits that content, then
 * registers the configuration service, the render filter and the renderer in that order. The tests
 * then check the content-check page and model servlets, the raw, normalised and zipped renderings,
 * the script injector filter and the resource externalizer. Each test reads either the mock
 * response or the renderer's return value.
 */
package com.cytevik.aem.plugin.impl.contentcheck.rendering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytevik.aem.plugin.CytevikService;
import com.cytevik.aem.plugin.contentcheck.rendering.HtmlDocument;
import com.cytevik.aem.plugin.contentcheck.rendering.ResourceRenderer;
import com.cytevik.aem.plugin.impl.TestSupport;
import com.cytevik.aem.plugin.impl.injector.InjectorFilter;

import io.wcm.testing.mock.aem.junit5.AemContext;
import io.wcm.testing.mock.aem.junit5.AemContextExtension;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.sling.testing.mock.osgi.MockOsgi;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(AemContextExtension.class)
class RenderingTest {

    /**
     * Repository path of the injector's script, loaded from the test classpath under the SLING-INF
     * prefix to the same path in setUp.
     */
    private static final String SCRIPT = "/apps/cytevik/plugin/ui/components/universal-editor/render.html";
    /**
     * Three root-relative assets, one of them with a query string, followed by two
     * protocol-relative ones. The tests expect only the root-relative three to be zipped or given
     * a domain.
     */
    private static final String HEAD = "<link rel=\"stylesheet\" href=\"/etc.clientlibs/site.css\">"
            + "<link rel=\"stylesheet\" href=\"/etc/designs/print.css?v=2\"><script src=\"/etc.clientlibs/site.js\"></script>"
            + "<link rel=\"stylesheet\" href=\"//cdn.example.com/lib.css\">"
            + "<script src=\"//cdn.example.com/lib.js\"></script>";

    private final AemContext context = new AemContext(ResourceResolverType.JCR_MOCK);
    private TestSupport.TestServer server;
    @BeforeEach
    void setUp() throws Exception {
        server = new TestSupport.TestServer();
        TestSupport.loadSite(context);
        // The page's head property, which the raw rendering copies verbatim into the head element.
        context.create().resource("/content/site/en/jcr:content", "head", HEAD);
        context.create().resource("/content/site/en/jcr:content/text", "text", "<p>Hello <a href=\"/content/site.html\">home</a></p>");
        // Binary bodies for the three root-relative assets in HEAD; the print stylesheet is stored
        // without its query string.
        context.load().binaryFile(new ByteArrayInputStream("body{color:red}".getBytes(StandardCharsets.UTF_8)), "/etc.clientlibs/site.css", "text/css");
        context.load().binaryFile(new ByteArrayInputStream("@media print{}".getBytes(StandardCharsets.UTF_8)), "/etc/designs/print.css", "text/css");
        context.load().binaryFile(new ByteArrayInputStream("var a = 1;".getBytes(StandardCharsets.UTF_8)), "/etc.clientlibs/site.js", "application/javascript");
        context.load().binaryFile("/SLING-INF" + SCRIPT, SCRIPT);
        // All created resources and binaries are committed before any service is registered.
        context.resourceResolver().commit();
        TestSupport.registerCytevikService(context, server, "universalEditor", true);
        context.registerInjectActivateService(ContentRenderFilter.class);
        TestSupport.registerRenderer(context);
    }

    @AfterEach
    void tearDown() {
        server.close();
    }

    /**
     * Looked up on each call, so it always returns the renderer registered in setUp.
     */
    private ResourceRenderer renderer() {
        return context.getService(ResourceRenderer.class);
    }

    @Test
    void contentCheckRenderingTagsEachComponentRoot() throws Exception {
        // The servlet takes the page path from the request suffix, and the expected output tags
        // the component root element with its resource path.
        final RenderPageForContentCheck servlet = context.registerInjectActivateService(RenderPageForContentCheck.class);
        context.requestPathInfo().setSuffix("/content/site/en");
        servlet.doGet(context.request(), context.response());
        final String html = context.response().getOutputAsString();
        assertTrue(html.contains("<p data-si-resource-path=\"/content/site/en/jcr:content/text\">Hello"), html);
        // The content type may carry a charset parameter, so only the media type before the
        // semicolon is compared.
        assertEquals("text/html", context.response().getContentType().split(";")[0]);

        // Clears the page output so the model servlet's body is compared on its own; the request
        // and its suffix are reused.
        context.response().resetBuffer();
        context.registerInjectActivateService(RenderModelForContentCheck.class).doGet(context.request(), context.response());
        assertEquals("{}", context.response().getOutputAsString());
    }

    @Test
    void rendersNormalisedRawAndZipped() throws Exception {
        // The raw rendering is unformatted, while getRenderedResource indents it (here the head
        // sits on its own line with four spaces), and an unknown page yields an empty Optional.
        final String raw = renderer().getRawRenderedResource("/content/site/en.html").get();
        assertTrue(raw.startsWith("<html><head>" + HEAD + "</head><body>"), raw);
        assertTrue(renderer().getRenderedResource("/content/site/en.html").get().contains("\n    <head>\n"));
        assertFalse(renderer().getRenderedResource("/content/missing.html").isPresent());

        // index.html is taken out first, so the entries left over must be exactly the asset files.
        final Map<String, String> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(renderer().getRenderedResourceAsZip("/content/site/en.html")))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals(raw, entries.remove("index.html"));
        // Entry names keep the href exactly as written, query included, while the contents come
        // from the stored binary; neither protocol-relative URL is zipped.
        assertEquals(Map.of("/etc.clientlibs/site.css", "body{color:red}", "/etc/designs/print.css?v=2", "@media print{}",
                "/etc.clientlibs/site.js", "var a = 1;"), entries);
    }

    /**
     * Sets the selectors, clears output left by an earlier call, and runs the filter over a chain
     * that writes a fixed minimal page; returns what reached the response.
     */
    private String inject(final InjectorFilter filter, final String selectors) throws Exception {
        context.requestPathInfo().setSelectorString(selectors);
        context.response().resetBuffer();
        filter.doFilter(context.request(), context.response(),
                (request, response) -> response.getWriter().write("<html><head><title>t</title></head><body></body></html>"));
        return context.response().getOutputAsString();
    }

    @Test
    void injectsTheRenderedScriptBeforeTheTargetOnlyWithTheSelector() throws Exception {
        final InjectorFilter filter = context.registerInjectActivateService(InjectorFilter.class);
        // With the SI selector, a deferred script tag is added on its own line just before the
        // closing head tag.
        assertEquals("<html><head><title>t</title>\n<script src=\"https://cdn.cytevik.net/cms/universal-editor.js\" defer></script>\n"
                + "</head><body></body></html>", inject(filter, "SI"));
        // Any other selector leaves the page untouched.
        assertEquals("<html><head><title>t</title></head><body></body></html>", inject(filter, "other"));
        // A filter whose script property points at the site's own clientlib leaves the page
        // unchanged, even with the selector.
        assertEquals("<html><head><title>t</title></head><body></body></html>", inject(
                context.registerInjectActivateService(InjectorFilter.class, "script", "/etc.clientlibs/site.js"), "SI"));
    }

    @Test
    void injectsNothingWhileUniversalEditorIsOff() throws Exception {
        // Changes the running service's configuration before the filter is registered, so
        // injection stays off even with SI.
        MockOsgi.modified(context.getService(CytevikService.class), context.bundleContext(), "universalEditor", false);
        final InjectorFilter filter = context.registerInjectActivateService(InjectorFilter.class);
        assertEquals("<html><head><title>t</title></head><body></body></html>", inject(filter, "SI"));
    }

    @Test
    void externalizesRootRelativeResourcesWithTheConfiguredDomain() {
        final String raw = renderer().getRawRenderedResource("/content/site/en.html").get();
        // With isEnabled true, root-relative URLs of a page under /content/site gain the
        // configured domain, and protocol-relative ones stay as they were.
        final HtmlDocument document = context.registerInjectActivateService(ExternalizeResourcesHtmlProcessor.class, "isEnabled", true)
                .processHtml(new HtmlDocumentImpl("/content/site/en", raw), renderer());
        assertEquals("https://www.example.com/etc.clientlibs/site.css,https://www.example.com/etc/designs/print.css?v=2,"
                + "https://www.example.com/etc.clientlibs/site.js,//cdn.example.com/lib.css,//cdn.example.com/lib.js", sources(document));

        // A page outside /content/site keeps all URLs relative, and a processor without isEnabled
        // gives that same result for the site page.
        final HtmlDocument plain = context.registerInjectActivateService(ExternalizeResourcesHtmlProcessor.class, "isEnabled", true)
                .processHtml(new HtmlDocumentImpl("/content/plain", raw), renderer());
        assertEquals("/etc.clientlibs/site.css,/etc/designs/print.css?v=2,/etc.clientlibs/site.js,//cdn.example.com/lib.css,"
                + "//cdn.example.com/lib.js", sources(plain));
        final HtmlDocument disabled = context.registerInjectActivateService(ExternalizeResourcesHtmlProcessor.class)
                .processHtml(new HtmlDocumentImpl("/content/site/en", raw), renderer());
        assertEquals(sources(plain), sources(disabled));
    }

    /**
     * Joins link href and script src values in document order; a script has no href, so the empty
     * attribute falls back to src.
     */
    private static String sources(final HtmlDocument document) {
        return document.select("link[href], script[src]")
                .map(element -> element.attr("href").isEmpty() ? element.attr("src") : element.attr("href"))
                .collect(Collectors.joining(","));
    }
}

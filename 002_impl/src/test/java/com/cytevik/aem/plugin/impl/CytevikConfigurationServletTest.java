/*
 * Runs the configuration servlet against the TestSupport site in a JCR mock repository, with a
 * token already stored and a local server in place of the Cytevik API. Each test calls doGet with
 * a path parameter and parses the JSON written to the shared mock response.
 */
package com.cytevik.aem.plugin.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import com.cytevik.aem.plugin.contentcheck.rendering.ResourceRenderer;
import com.cytevik.aem.plugin.impl.injector.InjectorFilter;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.wcm.testing.mock.aem.junit5.AemContext;
import io.wcm.testing.mock.aem.junit5.AemContextExtension;

import java.util.Collections;

import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(AemContextExtension.class)
class CytevikConfigurationServletTest {

    private final AemContext context = new AemContext(ResourceResolverType.JCR_MOCK);
    private TestSupport.TestServer server;
    private CytevikConfigurationServlet servlet;

    @BeforeEach
    void setUp() throws Exception {
        // A fresh server starts for each test and is stopped in tearDown.
        server = new TestSupport.TestServer();
        TestSupport.loadSite(context);
        // Storing the token first lets the service return it without contacting the server.
        context.create().resource("/conf/global/settings/cytevik", "token", "stored-token");
        TestSupport.registerCytevikService(context, server);
        // The renderer mock and the injector filter are registered before the servlet, so both
        // exist when the servlet is injected and activated.
        context.registerService(ResourceRenderer.class, mock(ResourceRenderer.class));
        context.registerInjectActivateService(InjectorFilter.class);
        servlet = context.registerInjectActivateService(CytevikConfigurationServlet.class);
    }

    @AfterEach
    void tearDown() {
        server.close();
    }

    private JsonObject get(final String path) throws Exception {
        context.request().setParameterMap(Collections.singletonMap("path", path));
        // The same response is reused by several calls in one test, so earlier output is cleared
        // before each call.
        context.response().resetBuffer();
        servlet.doGet(context.request(), context.response());
        return JsonParser.parseString(context.response().getOutputAsString()).getAsJsonObject();
    }

    @Test
    void servesTheInheritedConfigurationForAnEditorPathWithTheInjectorSelector() throws Exception {
        // The editor path with the SI selector resolves to /content/site/en, which inherits the
        // site configuration through cq:cloudserviceconfigs on /content/site. requestPath echoes
        // the raw parameter.
        final JsonObject json = get("/editor.html/content/site/en.SI.html");
        assertEquals("/content/site/en", json.get("authorContentPath").getAsString());
        assertEquals("/content/site/en", json.get("externalContentPath").getAsString());
        assertEquals("https://www.example.com", json.get("domain").getAsString());
        assertEquals("https://www.example.com/content/site/en.html", json.get("publicUrl").getAsString());
        assertEquals("/editor.html/content/site/en.SI.html", json.get("requestPath").getAsString());
        assertEquals("stored-token", json.get("token").getAsString());
        assertEquals("https://cdn.cytevik.net/cms/overlay-latest.js", json.get("overlaySrc").getAsString());
        assertTrue(json.get("canPrePublishCheck").getAsBoolean());
        assertTrue(json.get("canUnpublishCheck").getAsBoolean());
        assertTrue(json.get("universalEditorIntegration").getAsBoolean());
        // The stored credentials must not reach the JSON, either as a Basic value or under an
        // authorization key.
        assertFalse(json.toString().contains("Basic"));
        assertFalse(json.has("authorization"));
    }

    @Test
    void findsAConfigurationByActivePath() throws Exception {
        // /content/other has no cq:cloudserviceconfigs and is matched through activePaths. Its
        // configuration has no canContentCheck, so unpublish checks are off.
        final JsonObject json = get("/content/other.html");
        assertEquals("https://other.example.com", json.get("domain").getAsString());
        assertFalse(json.get("canUnpublishCheck").getAsBoolean());
    }

    @Test
    void answersAnEmptyConfigurationForUnconfiguredOrEmptyPaths() throws Exception {
        // A page without a configuration gives an empty domain, and an empty path gives empty
        // strings for the paths.
        assertEquals("", get("/content/plain.html").get("domain").getAsString());
        final JsonObject empty = get("");
        assertEquals("", empty.get("authorContentPath").getAsString());
        assertEquals("", empty.get("requestPath").getAsString());
    }
}

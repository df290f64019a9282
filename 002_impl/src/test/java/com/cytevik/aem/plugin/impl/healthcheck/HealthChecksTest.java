/*
 * Tests the health checks and the executor that prints them, on an Oak repository with one cloud
 * configuration page and a site page that references it. On the stub host, the editor path runs
 * the real MarkerFilter over a mock request, so a marked request returns different content from an
 * unmarked one, while the sites path always answers 503. The executor test registers the info,
 * cache and permission checks plus one that throws, then reads the combined text output. The other
 * tests cover the cache check's marker comparison, its missing-credentials case and the permission
 * report for each user.
 */
package com.cytevik.aem.plugin.impl.healthcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static org.mockito.Mockito.mock;

import com.adobe.granite.security.user.UserManagementService;
import com.cytevik.aem.plugin.impl.TestSupport;
import com.cytevik.aem.plugin.impl.healthcheck.core.HealthCheck;
import com.cytevik.aem.plugin.impl.healthcheck.core.Result;
import com.cytevik.aem.plugin.impl.healthcheck.core.ResultLog;

import io.wcm.testing.mock.aem.junit5.AemContext;
import io.wcm.testing.mock.aem.junit5.AemContextExtension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(AemContextExtension.class)
class HealthChecksTest {

    /**
     * Oak-backed, so the permission test can get different access for admin and an impersonated
     * anonymous user.
     */
    private final AemContext context = new AemContext(ResourceResolverType.JCR_OAK);
    private TestSupport.TestServer server;
    private MarkerFilter markerFilter;

    @BeforeEach
    void setUp() throws Exception {
        server = new TestSupport.TestServer();
        // The configuration holds a domain and credentials; the executor output must mask the
        // password and never contain its value.
        context.create().page("/etc/cloudservices/cytevik/site", null, "sling:resourceType", "cytevik/plugin/ui/siteimprovepage",
                "domain", "https://www.example.com", "contentCheckUsername", "user", "contentCheckPassword", "secret");
        context.create().page("/content/site", null, "cq:cloudserviceconfigs", "/etc/cloudservices/cytevik/site");
        context.resourceResolver().commit();
        TestSupport.registerProductInfo(context);
        // A mock is registered because the checks only need the service to be present.
        context.registerService(UserManagementService.class, mock(UserManagementService.class));
        markerFilter = context.registerInjectActivateService(MarkerFilter.class);
        // the author host: pages pass through the real marker filter, the sites console fails
        server.routes.put("/editor.html", exchange -> {
            final MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
            try {
                markerFilter.doFilter(new MockSlingHttpServletRequest(context.resourceResolver(), context.bundleContext()),
                        response, (request, out) -> out.getWriter().write("<html>editor</html>"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return new Object[] {200, response.getOutputAsString()};
        });
        server.routes.put("/sites.html", exchange -> new Object[] {503, "down"});
    }

    @AfterEach
    void tearDown() {
        server.close();
    }

    /**
     * Flattens a Result into "STATUS message" strings in iteration order.
     */
    private static List<String> lines(final Result result) {
        final List<String> lines = new ArrayList<>();
        result.forEach(entry -> lines.add(entry.getStatus() + " " + entry.getMessage()));
        return lines;
    }

    @Test
    void executorPrintsOneBlockPerCheck() throws Exception {
        // Configured with universalEditor true, which the info block is expected to echo.
        context.registerInjectActivateService(InfoHealthCheck.class, "com.cytevik.aem.plugin.impl.CytevikServiceImpl",
                null, "universalEditor", true);
        context.registerInjectActivateService(CacheHealthCheck.class, "host", server.url(), "login", "admin", "password", "admin");
        context.registerInjectActivateService(UserPermissionsHealthCheck.class, "paths", new String[] {"/content/site"});
        // A check that throws is reported as a FATAL line with its message, and the other blocks
        // are still printed.
        context.registerService(HealthCheck.class, () -> {
            throw new IllegalStateException("check failed");
        });
        final Executor executor = context.registerInjectActivateService(Executor.class);

        // Each block starts with the check's class name, followed by lines in the form "STATUS :
        // message".
        executor.doGet(context.request(), context.response());
        final String output = context.response().getOutputAsString();

        assertTrue(output.contains("InfoHealthCheck\nINFO : overlaySrc: 'https://cdn.cytevik.net/cms/overlay-v1.js'"), output);
        assertTrue(output.contains("INFO : universalEditor: 'true'"), output);
        assertTrue(output.contains("INFO : AEM version: '6.5.21'"), output);
        assertTrue(output.contains("INFO : Cloud config '/etc/cloudservices/cytevik/site/jcr:content'"), output);
        // The password is masked, and the pages that reference the configuration are listed under
        // Generated-CloudConfigUsages.
        assertTrue(output.contains("\"contentCheckPassword\":\"*** hidden ***\""), output);
        assertTrue(output.contains("\"Generated-CloudConfigUsages\":[\"/content/site/jcr:content\"]"), output);
        assertFalse(output.contains("secret"), output);
        // Without a targets property, the expected output covers the editor and sites paths, each
        // fetched unmarked and then marked. The 503 reply produces two CRITICAL lines.
        assertTrue(output.contains("CacheHealthCheck\nOK : Non-marked content cache OK - '" + server.url() + "/editor.html'\n"
                + "OK : Marked content cache OK - '" + server.url() + "/editor.html'\n"
                + "CRITICAL : Unable to get response for path '" + server.url() + "/sites.html', status: '503'\n"
                + "CRITICAL : Can't get content for '" + server.url() + "/sites.html'"), output);
        assertTrue(output.contains("UserPermissionsHealthCheck\nINFO : Reference: id: '1', path: '/content/site'"), output);
        assertTrue(output.contains("FATAL Error: 'check failed'"), output);
    }

    @Test
    void cacheCheckFlagsMarkersWhereTheyDoNotBelong() {
        // targets replaces the default list. This route does not use the filter, so the marked and
        // unmarked fetches receive the same body.
        final CacheHealthCheck check = context.registerInjectActivateService(CacheHealthCheck.class,
                "host", server.url(), "login", "admin", "password", "admin", "targets", new String[] {"/cached.html"});
        server.routes.put("/cached.html", exchange -> new Object[] {200, "<html>cached before</html>"});
        // A body without the marker passes the unmarked fetch but fails the marked one.
        assertEquals(List.of("OK Non-marked content cache OK - '" + server.url() + "/cached.html'",
                "CRITICAL Cache issues: marked content doesn't contain marker - '" + server.url() + "/cached.html'"), lines(check.execute()));

        // A body with the marker fails the unmarked fetch, which is reported first.
        server.routes.put("/cached.html", exchange -> new Object[] {200, "<!-- Cache marker --><html>cached while marked</html>"});
        assertEquals("CRITICAL Cache issues: non-marked content contain marker - '" + server.url() + "/cached.html'",
                lines(check.execute()).get(0));
        // Every request in this test is a GET to the configured target.
        assertTrue(server.requests.stream().allMatch(request -> request.startsWith("GET /cached.html")));
    }

    @Test
    void cacheCheckNeedsCredentials() {
        // Without login and password the check returns one INFO line and sends no request.
        final CacheHealthCheck check = context.registerInjectActivateService(CacheHealthCheck.class, "host", server.url());
        assertEquals(List.of("INFO Configure check with credentials to enable"), lines(check.execute()));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    void permissionsAreReportedPerUser() throws Exception {
        final UserPermissionsHealthCheck check = context.registerInjectActivateService(UserPermissionsHealthCheck.class,
                "paths", new String[] {"/content/site", "/etc/cloudservices/cytevik/site"});
        final ResourceResolverFactory factory = context.getService(ResourceResolverFactory.class);
        // The second resolver impersonates anonymous; try-with-resources closes both.
        try (ResourceResolver admin = factory.getAdministrativeResourceResolver(null);
             ResourceResolver anonymous = factory.getAdministrativeResourceResolver(
                     new HashMap<>(Collections.singletonMap(ResourceResolverFactory.USER_IMPERSONATION, "anonymous")))) {
            assertEquals(List.of("OK User 'admin' has appropriate Cytevik permissions"), entries(check.checkPermissions(admin)));
            // Anonymous can read neither configured path, and the paths are reported by their
            // one-based positions in the list.
            assertEquals(List.of("WARN User 'anonymous' have no permission to access [1, 2]"), entries(check.checkPermissions(anonymous)));
        }
    }

    /**
     * Wraps raw entries in a ResultLog and Result so that lines can format them.
     */
    private static List<String> entries(final List<ResultLog.Entry> entries) {
        final ResultLog log = new ResultLog();
        entries.forEach(log::add);
        return lines(new Result(log));
    }
}

/*
 * Exposes a GET-only Sling servlet at /bin/cytevik/healthcheck that runs every registered
 * HealthCheck and writes a plain-text report. For each check it writes the check's simple class
 * name, then one "STATUS : message" line per result entry, then an empty line as a separator. A
 * check that throws becomes a single FATAL line, and the remaining checks still run.
 */
package com.cytevik.aem.plugin.impl.healthcheck;

import com.cytevik.aem.plugin.impl.healthcheck.core.HealthCheck;
import com.cytevik.aem.plugin.impl.healthcheck.core.Result;
import com.cytevik.aem.plugin.impl.healthcheck.core.ResultLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.Servlet;

import org.apache.http.entity.ContentType;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.HttpConstants;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;

@Component(service = Servlet.class, property = {
        "sling.servlet.paths=/bin/cytevik/healthcheck",
        "sling.servlet.methods=" + HttpConstants.METHOD_GET
})
public class Executor extends SlingSafeMethodsServlet {
    private static final long serialVersionUID = 1L;
    public static final String HEALTH_CHECK_TAG = "cytevik";

    // Dynamic, greedy, multiple reference: the container swaps in a new list whenever checks are
    // registered or removed, and volatile makes doGet see the latest list.
    @Reference(
            cardinality = ReferenceCardinality.MULTIPLE,
            policy = ReferencePolicy.DYNAMIC,
            policyOption = ReferencePolicyOption.GREEDY
    )
    protected volatile List<HealthCheck> checks;

    @Override
    protected void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        final List<Object> res = new ArrayList<>();
        // Iterates the list read once at the start of the loop, so checks that arrive during a
        // request are picked up on the next one.
        for (HealthCheck check : this.checks) {
            res.add(check.getClass().getSimpleName());

            try {
                Result results = check.execute();
                results.forEach(result -> res.add(String.format("%s : %s", result.getStatus(), result.getMessage())));
            } catch (final Exception e) {
                res.add(String.format("FATAL Error: '%s'", e.getMessage()));
            }
            res.add("");
        }
        // Content type and encoding are set before getWriter, so the writer encodes the report as
        // UTF-8.
        response.setContentType(ContentType.TEXT_PLAIN.getMimeType());
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        try (PrintWriter writer = response.getWriter()) {
            writer.write(res.stream()
                    .map(Object::toString)
                    .collect(Collectors.joining("\n")));
        }
        response.setStatus(SlingHttpServletResponse.SC_OK);
    }
}

/*
 * Checks that an activated MarkerFilter puts the cache marker comment before the body only while
 * setAddMarker(true) is in effect. It runs the filter around a chain that writes a fixed HTML body
 * and reads what reached the mock response.
 */
package com.cytevik.aem.plugin.impl.healthcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.wcm.testing.mock.aem.junit5.AemContext;
import io.wcm.testing.mock.aem.junit5.AemContextExtension;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(AemContextExtension.class)
class MarkerFilterTest {

    private final AemContext context = new AemContext();

    private String filtered(final MarkerFilter filter) throws Exception {
        // The same mock response serves all three runs, so its buffer is cleared first; otherwise
        // each read would also hold the output of the runs before it.
        context.response().resetBuffer();
        filter.doFilter(context.request(), context.response(),
                (request, response) -> response.getWriter().write("<html></html>"));
        return context.response().getOutputAsString();
    }

    @Test
    void marksResponsesOnlyWhileSet() throws Exception {
        final MarkerFilter filter = context.registerInjectActivateService(MarkerFilter.class);
        assertEquals("<html></html>", filtered(filter));
        filter.setAddMarker(true);
        assertEquals("<!-- Cache marker --><html></html>", filtered(filter));
        filter.setAddMarker(false);
        assertEquals("<html></html>", filtered(filter));
    }
}

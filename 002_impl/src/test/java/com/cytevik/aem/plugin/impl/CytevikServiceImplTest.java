/*
 * Tests the header parsing and token caching of CytevikServiceImpl. The service is registered
 * through TestSupport with a local server that answers token requests.
 */
package com.cytevik.aem.plugin.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.wcm.testing.mock.aem.junit5.AemContext;
import io.wcm.testing.mock.aem.junit5.AemContextExtension;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(AemContextExtension.class)
class CytevikServiceImplTest {

    private final AemContext context = new AemContext();
    private TestSupport.TestServer server;

    @BeforeEach
    void setUp() throws Exception {
        server = new TestSupport.TestServer();
    }

    @AfterEach
    void tearDown() {
        server.close();
    }

    @Test
    void keepsOnlyHeadersWithOneNameAndOneValue() {
        // Only "X-Valid:::yes" survives. The others have no separator, three parts, an empty name,
        // or, for "X-NoValue:::", a single part, because split drops trailing empty strings.
        final Map<String, String> headers = TestSupport.registerCytevikService(context, server, "additionalHttpHeaders",
                new String[] {"X-Valid:::yes", "X-NoSeparator", "X-Three:::a:::b", ":::no-name", "X-NoValue:::"})
                .getAdditionalHttpHeaders();
        assertEquals(Collections.singletonMap("X-Valid", "yes"), headers);
        assertThrows(UnsupportedOperationException.class, () -> headers.put("X-Other", "1"));
    }

    @Test
    void retrievesAMissingTokenOnceAndStoresIt() {
        // The route puts the query it received into the token, so the assertions can see what
        // query was sent.
        server.routes.put("/auth/token", exchange -> new Object[] {200,
                "{\"token\":\"token-for-" + exchange.getRequestURI().getQuery() + "\"}"});
        final CytevikServiceImpl service = TestSupport.registerCytevikService(context, server, "additionalHttpHeaders", new String[] {"X-Env:::test"});

        // The query carries the product from registerProductInfo (AEM 6.5.21). The route planner
        // sends the request to the local server even though the host differs.
        assertEquals("https://my2.cytevik.com/auth/token?cms=AEM-6.5.21", service.getAccessTokenRequestUrl());
        assertEquals("token-for-cms=AEM-6.5.21", service.getToken());
        // The second call reads the stored token, so the server still records only one request.
        assertEquals("token-for-cms=AEM-6.5.21", service.getToken());
        assertEquals(1, server.requests.size());
        assertEquals("token-for-cms=AEM-6.5.21",
                context.resourceResolver().getResource("/conf/global/settings/cytevik").getValueMap().get("token"));
    }

    @Test
    void givesNoTokenWhenTheServiceHasNone() {
        // Without a route the server answers 404 with "{}". The token is then null and nothing is
        // stored, although one request was made.
        final CytevikServiceImpl service = TestSupport.registerCytevikService(context, server);
        assertNull(service.getToken());
        assertNull(context.resourceResolver().getResource("/conf/global/settings/cytevik"));
        assertTrue(server.requests.get(0).startsWith("GET /auth/token"));
    }
}

/*
 * OSGi service that calls the external delete-impact endpoint for a content path. It resolves the
 * context configuration for the path. Only when that configuration supplies an authorization value
 * does it build a URI that carries the configured public URL as the url query parameter. It then
 * merges the service's additional headers with Authorization and fetches JSON using the service's
 * connect and socket timeouts.
 */
package com.cytevik.aem.plugin.impl.unpublishcheck;

import com.google.gson.JsonObject;
import com.cytevik.aem.plugin.CytevikContextConfiguration;
import com.cytevik.aem.plugin.CytevikService;
import com.cytevik.aem.plugin.impl.token.HttpJsonClient;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.client.utils.URIBuilder;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = UnpublishCheckService.class)
@Slf4j
public class UnpublishCheckService {

    private static final String API_URL = "https://api.cytevik.com/v2/crossproduct/delete_impact";

    @Reference
    private CytevikService cytevikService;
    @Reference
    private HttpJsonClient httpJsonClient;

    /**
     * Returns empty, after logging an error, when no authorization is configured. A malformed URI
     * is rethrown as IOException, so callers handle a single exception type.
     */
    Optional<JsonObject> runUnpublishCheck(String aemPath) throws IOException {
        log.debug("Running unpublish check for {}", aemPath);
        CytevikContextConfiguration configuration = cytevikService.getContextConfiguration(aemPath);
        Optional<String> auth = configuration.getAuthorization();
        if (auth.isPresent()) {
            try {
                URI uri = new URIBuilder(API_URL)
                        .addParameter("url", configuration.getPublicUrl())
                        .build();
                log.debug("Executing check via URI {}", uri);

                // Copying into a new map keeps the put from touching the service's header map.
                // Because the put happens after the copy, an additional header with the exact key
                // Authorization is replaced.
                Map<String, String> headers = new HashMap<>(cytevikService.getAdditionalHttpHeaders());
                headers.put("Authorization", auth.get());

                return Optional.of(httpJsonClient.getJsonResponse(uri, headers, cytevikService.getConnectTimeoutInMillis(), cytevikService.getSocketTimeoutInMillis()));
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
        } else {
            log.error("Cannot find api user for path '{}', verify that the cloud configuration has been applied.", aemPath);
            return Optional.empty();
        }
    }


}

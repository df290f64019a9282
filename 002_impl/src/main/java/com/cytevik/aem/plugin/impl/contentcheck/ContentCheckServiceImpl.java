/*
 * OSGi service that submits rendered page HTML to a remote check endpoint and later fetches the
 * result of a check by id. Both paths first resolve an authorization value from the context
 * configuration for the resource path, then build a fresh HTTP client per call with timeouts from
 * CytevikService. They send the same header set and pass the response through verifyValidResponse,
 * which turns status codes of 400 and above into ContentCheckCommunicationException. A submit
 * parses JSON into a ContentCheckRequest, while a result fetch returns the raw JsonObject.
 * Configuration is set by activate and read again on every call.
 */
package com.cytevik.aem.plugin.impl.contentcheck;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.cytevik.aem.plugin.CytevikContextConfiguration;
import com.cytevik.aem.plugin.CytevikService;
import com.cytevik.aem.plugin.contentcheck.ContentCheckCommunicationException;
import com.cytevik.aem.plugin.contentcheck.ContentCheckRequest;
import com.cytevik.aem.plugin.contentcheck.ContentCheckService;
import com.cytevik.aem.plugin.contentcheck.rendering.ResourceRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.osgi.services.HttpClientBuilderFactory;
import org.apache.http.util.EntityUtils;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.metatype.annotations.Designate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = ContentCheckService.class)
@Designate(ocd = ContentCheckServiceConfiguration.class)
public class ContentCheckServiceImpl implements ContentCheckService {

    private static final Logger LOG = LoggerFactory.getLogger(ContentCheckServiceImpl.class);

    /**
     * 429 gets its own constant and branch so rate limiting is reported separately, before the
     * general 4xx branch.
     */
    private static final int HTTP_STATUS_TOO_MANY_REQUESTS = 429;

    @Reference
    private CytevikService cytevikService;

    @Reference
    private ResourceRenderer resourceRenderer;

    @Reference
    private HttpClientBuilderFactory httpClientBuilderFactory;

    /**
     * Replaced whole by activate on each configuration change; calls read it fresh, so they see
     * the latest values.
     */
    private ContentCheckServiceConfiguration configuration;

    /**
     * The same method handles activation and modification, so a configuration edit swaps the field
     * in place.
     */
    @Activate
    @Modified
    public void activate(final ContentCheckServiceConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public Optional<ContentCheckRequest> runContentCheckForPath(final String pathToCheck) {
        // Called outside the try, so missing authorization or a disallowed check escapes as an
        // unchecked exception instead of becoming an empty result.
        String authorization = getAuthorization(pathToCheck);

        try {
            LOG.debug("Creating content check zip for payload path '{}'", pathToCheck);

            // appendIfMissing turns "/content/a" into "/content/a.html" and leaves
            // "/content/a.html" unchanged; an empty render result becomes an IOException.
            String html = resourceRenderer.getRenderedResource(StringUtils.appendIfMissing(pathToCheck, ".html"))
                    .orElseThrow(() -> new IOException("Failed to render HTML for the content-check, path: " + pathToCheck));

            LOG.debug("Content check zip for payload path '{}' size: {}", pathToCheck, html.length());

            // Network failures here arrive as ContentCheckCommunicationException, not IOException,
            // so they pass through the catch below.
            return runContentCheckForHtml(authorization, html);

        } catch (IOException e) {
            // Only the rendering failure reaches this catch, and it yields an empty Optional
            // rather than an exception.
            LOG.error("Could not get rendered html as html.", e);
            return Optional.empty();
        }
    }

    @Override
    public Optional<JsonObject> getContentCheckResult(final String resourcePath, final long contentCheckId) {
        LOG.debug("Retrieving content check result for path '{}' and id {}", resourcePath, contentCheckId);
        final String authorization = getAuthorization(resourcePath);

        // For example, id 7 replaces the %d in the configured pattern.
        String resultUrl = String.format(configuration.contentCheckResultUrl(), contentCheckId);
        try (CloseableHttpClient closeableHttpClient = createClient()) {
            LOG.debug("Fetching result using url {}", resultUrl);
            final HttpGet get = new HttpGet(resultUrl);
            Header[] headers = buildHeaders(ContentType.APPLICATION_JSON.getMimeType(), authorization, cytevikService.getAdditionalHttpHeaders());
            get.setHeaders(headers);
            // The inner catch wraps failures during execution or parsing, while the outer one
            // covers an IOException from closing the client.
            try (CloseableHttpResponse closeableHttpResponse = closeableHttpClient.execute(get)) {
                return getJsonResponse(closeableHttpResponse);
            } catch (final IOException e) {
                throw new ContentCheckCommunicationException(e);
            }
        } catch (IOException e) {
            throw new ContentCheckCommunicationException(e);
        }
    }

    /**
     * Timeouts are read from CytevikService on every call, so changed values apply to the next
     * request.
     */
    private CloseableHttpClient createClient() {
        // Each call gets its own client, which the caller closes with try-with-resources.
        return httpClientBuilderFactory.newBuilder()
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setConnectTimeout(cytevikService.getConnectTimeoutInMillis())
                        .setSocketTimeout(cytevikService.getSocketTimeoutInMillis())
                        .build())
                .build();
    }

    /**
     * Presence of authorization is checked before permission, so a path with neither reports the
     * missing authorization; both failures are unchecked.
     */
    private String getAuthorization(String resourcePath) {
        final CytevikContextConfiguration contextConfiguration = cytevikService.getContextConfiguration(resourcePath);
        Optional<String> authorization = contextConfiguration.getAuthorization();
        if (!authorization.isPresent()) {
            throw new ContentCheckCommunicationException("No authorization found for path " + resourcePath);
        }

        if (!contextConfiguration.canContentCheck()) {
            throw new ContentCheckCommunicationException("Configuration for path " + resourcePath +
                    " does not allow pre publish checking, this can be caused by two issues: You do not have Prepublish " +
                    "as part of your subscription OR You do have Prepublish but you need to validate your API key and " +
                    "username in the cloud configuration!");
        }
        return authorization.get();
    }

    /**
     * The result is empty when the response body cannot be mapped to ContentCheckRequest; a
     * non-2xx status or an I/O failure throws ContentCheckCommunicationException instead.
     */
    private Optional<ContentCheckRequest> runContentCheckForHtml(final String authorization, final String html) {
        try (CloseableHttpClient closeableHttpClient = createClient()) {
            final String contentCheckUrl = configuration.contentCheckUrl();
            final HttpPost post = new HttpPost(contentCheckUrl);
            Header[] headers = buildHeaders(ContentType.TEXT_HTML.getMimeType(), authorization, cytevikService.getAdditionalHttpHeaders());
            post.setHeaders(headers);
            // The HTML is sent as UTF-8 bytes; the log line below reports character count, which
            // differs from byte count for non-ASCII text.
            post.setEntity(new ByteArrayEntity(html.getBytes(StandardCharsets.UTF_8)));
            LOG.debug("Sending content check zip request to '{}' with '{}' bytes of payload", contentCheckUrl, html.length());

            try (CloseableHttpResponse closeableHttpResponse = closeableHttpClient.execute(post)) {
                return responseToType(closeableHttpResponse, ContentCheckRequest.class);
            }
        } catch (IOException e) {
            throw new ContentCheckCommunicationException(e);
        }
    }

    /**
     * The four fixed headers come first, then every additional header in map order. An extra
     * header reusing a fixed name is added alongside it rather than replacing it, because
     * setHeaders sends the whole array.
     */
    private static Header[] buildHeaders(String contentType, String authorization,
            Map<String, String> additionalHeaders) {
        final List<Header> headers = new ArrayList<>();
        headers.add(new BasicHeader(HttpHeaders.CONTENT_TYPE, contentType));
        headers.add(new BasicHeader(HttpHeaders.AUTHORIZATION, authorization));
        headers.add(new BasicHeader(HttpHeaders.ACCEPT, ContentType.APPLICATION_JSON.getMimeType()));
        headers.add(new BasicHeader("X-Cytevik-Api-Caller", "AEMVersion2"));
        additionalHeaders.entrySet().stream()
                .map(e -> new BasicHeader(e.getKey(), e.getValue()))
                .forEach(headers::add);

        return headers.toArray(new Header[0]);
    }

    /**
     * The status is checked before anything is read, so error bodies never reach Gson.
     */
    private static <T> Optional<T> responseToType(final CloseableHttpResponse closeableHttpResponse, final Class<T> type) throws IOException {
        verifyValidResponse(closeableHttpResponse);

        final HttpEntity httpEntity = closeableHttpResponse.getEntity();
        final InputStream content = httpEntity.getContent();
        final Reader reader = new InputStreamReader(content, StandardCharsets.UTF_8);

        Optional<T> response = Optional.empty();
        try {
            // Gson returns null for an empty body, which ofNullable turns into an empty Optional;
            // malformed JSON is logged and also leaves the result empty.
            response = Optional.ofNullable(new Gson().fromJson(reader, type));
        } catch (JsonSyntaxException e) {
            LOG.error("Could not convert json to object", e);
        }

        if (response.isPresent()) {
            LOG.debug("Successfully converted response {}", response.get());
        } else if (LOG.isWarnEnabled()) {
            LOG.warn("Could not convert response to object, body: {}", EntityUtils.toString(httpEntity));
        }
        return response;
    }

    /**
     * The result is never empty: a body that is not a JSON object makes the parser or
     * getAsJsonObject throw an unchecked exception, which the caller does not catch.
     */
    private static Optional<JsonObject> getJsonResponse(final CloseableHttpResponse closeableHttpResponse) throws IOException {
        verifyValidResponse(closeableHttpResponse);
        final HttpEntity httpEntity = closeableHttpResponse.getEntity();
        final InputStream content = httpEntity.getContent();
        return Optional.of(
                new JsonParser()
                        .parse(new InputStreamReader(content, StandardCharsets.UTF_8))
                        .getAsJsonObject()
        );
    }

    /**
     * Below 300 passes silently and 3xx is logged and treated as valid. At 500 and above the
     * server message is used, then 401 and 429 are checked, and any other 4xx is a bad request.
     * For example, 404 gives "Bad request". The 429 test must stay before the general 400 test or
     * rate limiting would be misreported.
     */
    private static void verifyValidResponse(final CloseableHttpResponse closeableHttpResponse) throws IOException {
        final StatusLine statusLine = closeableHttpResponse.getStatusLine();
        final int statusCode = statusLine.getStatusCode();
        if (statusCode >= HttpStatus.SC_MULTIPLE_CHOICES) {
            if (statusCode >= HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                throw new ContentCheckCommunicationException(buildErrorMessage(closeableHttpResponse, "Error communicating with backend server"));
            } else if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                throw new ContentCheckCommunicationException(buildErrorMessage(closeableHttpResponse, "Unauthorized request, check configuration"));
            } else if (statusCode == HTTP_STATUS_TOO_MANY_REQUESTS) {
                throw new ContentCheckCommunicationException(buildErrorMessage(closeableHttpResponse, "Ran into rate limiting"));
            } else if (statusCode >= HttpStatus.SC_BAD_REQUEST) {
                throw new ContentCheckCommunicationException(buildErrorMessage(closeableHttpResponse, "Bad request"));
            } else {
                LOG.debug("Received status code {}, considering it valid.", statusCode);
            }
        }
    }

    /**
     * Builds "prefix: code - reason", adding ": body" when the body is non-empty, for example "Bad
     * request: 404 - Not Found: {...}".
     */
    private static String buildErrorMessage(final CloseableHttpResponse closeableHttpResponse, final String prefix) throws IOException {
        final HttpEntity entity = closeableHttpResponse.getEntity();
        final String response = EntityUtils.toString(entity);
        final StatusLine statusLine = closeableHttpResponse.getStatusLine();
        final StringBuilder message = new StringBuilder(prefix)
                .append(": ").append(statusLine.getStatusCode())
                .append(" - ").append(statusLine.getReasonPhrase());

        if (StringUtils.isNotEmpty(response)) {
            message.append(": ").append(response);
        }
        // Makes sure the entity stream is fully consumed before the exception is thrown.
        EntityUtils.consume(entity);
        return message.toString();
    }
}

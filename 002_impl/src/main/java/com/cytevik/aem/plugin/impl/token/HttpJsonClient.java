/*
 * Sends HTTP GET requests and parses the response body as a JSON object with Gson. The String
 * overload builds a URI, and the typed overload binds the object parsed by getJsonResponse to the
 * requested class, so every path ends in getJsonResponse. Each call builds a fresh client from the
 * injected OSGi HttpClientBuilderFactory with the given timeouts and closes it before returning.
 */
package com.cytevik.aem.plugin.impl.token;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.osgi.services.HttpClientBuilderFactory;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = HttpJsonClient.class)
@Slf4j
public class HttpJsonClient {
  @Reference
  private HttpClientBuilderFactory httpClientBuilderFactory;

  public <T> T getResponse(@Nonnull String requestUrl, @Nonnull Class<T> type, int connectTimeout, int socketTimeout) throws IOException {
    try {
      // URIBuilder rejects a malformed URL with URISyntaxException, which is rewrapped as
      // IOException so callers handle one checked type.
      return getResponse(new URIBuilder(requestUrl).build(), Collections.emptyMap(),  type, connectTimeout, socketTimeout);
    } catch (URISyntaxException e) {
      throw new IOException(e);
    }
  }

  public <T> T getResponse(@Nonnull URI requestUrl, @Nonnull Map<String, String> headers, @Nonnull Class<T> type, int connectTimeout, int socketTimeout) throws IOException {
    return new Gson().fromJson(getJsonResponse(requestUrl, headers, connectTimeout, socketTimeout), type);
  }

  public JsonObject getJsonResponse(@Nonnull URI requestUrl, @Nonnull Map<String, String> headers, int connectTimeout, int socketTimeout) throws IOException {
    // Timeouts are in milliseconds; Apache HttpClient reads zero as no timeout and a negative
    // value as the system default.
    HttpClientBuilder clientBuilder = httpClientBuilderFactory.newBuilder().setDefaultRequestConfig(RequestConfig.custom()
                                                                                                    .setConnectTimeout(connectTimeout)
                                                                                                    .setSocketTimeout(socketTimeout).build());
    try (CloseableHttpClient closeableHttpClient = clientBuilder.build()) {
      HttpGet request = new HttpGet(requestUrl);
      headers.forEach(request::addHeader);
      // setHeader runs after the caller headers, so it replaces the first Accept header taken from
      // the map instead of adding another one.
      request.setHeader("Accept", "application/json");
      log.debug("Sending request to {}", requestUrl);
      try (CloseableHttpResponse closeableHttpResponse = closeableHttpClient.execute(request)) {
        final HttpEntity httpEntity = closeableHttpResponse.getEntity();
        InputStream content = httpEntity.getContent();
        Reader reader = new InputStreamReader(content, StandardCharsets.UTF_8);
        log.debug("Transforming response into json object");
        // The body is decoded as UTF-8 and fully parsed before the response closes; a body that is
        // valid JSON but not an object makes getAsJsonObject throw IllegalStateException.
        return new JsonParser().parse(reader).getAsJsonObject();
      }
    }
  }
}

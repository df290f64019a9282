/*
 * Checks for misbehaving page caching by fetching each configured target twice over HTTP with
 * Basic authentication: once normally, expecting no marker comment in the body, and once with the
 * shared MarkerFilter switched on, expecting the marker. The target URL comes either from the
 * configured host plus the path or from the Externalizer's author link. Every outcome, including
 * failures to build a URL or fetch content, becomes an entry in one ResultLog that execute wraps
 * in a Result. Because execute flips a flag on the shared filter around the second request, it is
 * synchronized and resets the flag in a finally block.
 */
package com.cytevik.aem.plugin.impl.healthcheck;

import com.day.cq.commons.Externalizer;
import com.cytevik.aem.plugin.impl.healthcheck.core.HealthCheck;
import com.cytevik.aem.plugin.impl.healthcheck.core.Result;
import com.cytevik.aem.plugin.impl.healthcheck.core.ResultLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;
import java.util.function.BiFunction;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.AttributeType;
import org.osgi.service.metatype.annotations.Designate;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@Designate(ocd = CacheHealthCheck.Config.class)
@Component(service = HealthCheck.class, immediate = true)
public class CacheHealthCheck implements HealthCheck {
    /**
     * Set by activate before execute can run; host, login, password and targets are all read from
     * it on every execution.
     */
    protected Config config;

    /**
     * Shared component whose flag execute switches on only around the marked fetch, so responses
     * produced while it is on are expected to carry the marker comment.
     */
    @Reference
    protected MarkerFilter markerFilter;
    @Reference
    protected Externalizer externalizer;
    @Reference
    protected ResourceResolverFactory resourceResolverFactory;

    @Activate
    protected void activate(Config config){
        this.config = config;
    }

    @Override
    public synchronized Result execute() {
        ResultLog result = new ResultLog();
        try {
            // A blank or null login or password ends the check with a single INFO entry and sends
            // no requests.
            if (StringUtils.isAnyBlank(this.config.login(), this.config.password())) {
                result.add(new ResultLog.Entry(Result.Status.INFO, "Configure check with credentials to enable"));
            } else {
                for (String target : this.config.targets()) {
                    // A non-blank host selects plain concatenation; otherwise the author link from
                    // the Externalizer is used.
                    BiFunction<String, ResultLog, String> externalizer = StringUtils.isNotBlank(this.config.host()) ? this::useConfiguration : this::useExternalizer;

                    // Either source may return null, which is reported as CRITICAL below, and both
                    // fetches for that target are skipped.
                    final String externalPath = externalizer.apply(target, result);

                    if (StringUtils.isBlank(externalPath)) {
                        result.add(new ResultLog.Entry(Result.Status.CRITICAL, String.format("Can't get external path for '%s'", target)));
                    } else {
                        // getContent has already logged why it failed, so a null here adds a
                        // second CRITICAL entry for the same URL.
                        final String content = getContent(externalPath, result);

                        if (Objects.isNull(content)) {
                            result.add(new ResultLog.Entry(Result.Status.CRITICAL, String.format("Can't get content for '%s'", externalPath)));
                        } else {
                            // The marker should only appear in responses to marked requests, so
                            // finding it with the flag off is reported as a cache issue.
                            if (content.contains("<!-- Cache marker -->")) {
                                result.add(new ResultLog.Entry(Result.Status.CRITICAL, String.format("Cache issues: non-marked content contain marker - '%s'", externalPath)));
                            } else {
                                result.add(new ResultLog.Entry(Result.Status.OK, String.format("Non-marked content cache OK - '%s'", externalPath)));
                            }

                            // The flag stays on for this one fetch only; the next line clears it,
                            // and the finally block clears it again if a runtime exception
                            // escapes.
                            this.markerFilter.setAddMarker(true);
                            final String markedContent = getContent(externalPath, result);
                            this.markerFilter.setAddMarker(false);
                            if (Objects.isNull(markedContent)) {
                                result.add(new ResultLog.Entry(Result.Status.CRITICAL, String.format("Can't get marked content for '%s'", externalPath)));
                            } else if (!markedContent.contains("<!-- Cache marker -->")) {
                                result.add(new ResultLog.Entry(Result.Status.CRITICAL, String.format("Cache issues: marked content doesn't contain marker - '%s'", externalPath)));
                            } else {
                                result.add(new ResultLog.Entry(Result.Status.OK, String.format("Marked content cache OK - '%s'", externalPath)));
                            }
                        }
                    }
                }
            }
        } finally {
            // Runs on every exit path, including the INFO-only case, so the shared filter is never
            // left adding markers after a run.
            this.markerFilter.setAddMarker(false);
        }
        return new Result(result);
    }

    /**
     * Opens an administrative resolver only for the duration of authorLink; a LoginException
     * becomes a CRITICAL entry and a null URL, which execute then reports again as a missing
     * external path.
     */
    protected String useExternalizer(String path, ResultLog result) {
        try(final ResourceResolver resolver = this.resourceResolverFactory.getAdministrativeResourceResolver(null)) {
            return this.externalizer.authorLink(resolver, path);
        } catch (LoginException e) {
            result.add(new ResultLog.Entry(Result.Status.CRITICAL, String.format("Can't externalize path '%s' : '%s'", path, e.getMessage())));
            return null;
        }
    }

    protected String useConfiguration(String path, ResultLog result) {
        return this.config.host() + path;
    }

    /**
     * Creates and closes a default client on each call and returns the start of the body, or null
     * after logging a CRITICAL entry with the reason.
     */
    protected String getContent(String path, ResultLog result) {
        try (final CloseableHttpClient client = HttpClients.createDefault()) {
            final HttpGet request = new HttpGet(path);
            
            // Login "u" and password "p" produce "Basic " followed by the Base64 of the UTF-8
            // bytes of "u:p".
            request.addHeader("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString(
                            String
                                    .format("%s:%s", this.config.login(), this.config.password())
                                    .getBytes(StandardCharsets.UTF_8)));

            try (final CloseableHttpResponse response = client.execute(request)) {
                final StatusLine statusLine = response.getStatusLine();
                final int statusCode = statusLine.getStatusCode();

                // Any final status other than 200, such as 401 or 404, is logged and leads to a
                // null return without reading the body.
                if (statusCode != HttpStatus.SC_OK) {
                    result.add(new ResultLog.Entry(Result.Status.CRITICAL, String.format("Unable to get response for path '%s', status: '%s'", path, statusCode)));
                } else {
                    try (final InputStream is = response.getEntity().getContent()) {
                        // only the beginning of the response body is inspected
                        final byte[] buffer = new byte[100];
                        // Reads at most 100 bytes and stops early at end of stream; bytes that are
                        // not filled stay zero, so the marker checks only ever see the first 100
                        // bytes.
                        IOUtils.read(is, buffer);
                        return new String(buffer);
                    } catch (IOException e) {
                        result.add(new ResultLog.Entry(Result.Status.CRITICAL, String.format("Unable to get response for path '%s' : '%s'", path, e.getMessage())));
                    }
                }
            } catch (IOException e) {
                result.add(new ResultLog.Entry(Result.Status.CRITICAL, String.format("Unable to execute request to path '%s' : '%s'", path, e.getMessage())));
            }
        } catch (IOException e) {
            result.add(new ResultLog.Entry(Result.Status.CRITICAL, String.format("Unable to create client, path: '%s' : '%s'", path, e.getMessage())));
        }
        // Reached only after one of the failure branches has logged its entry.
        return null;   
    }

    /**
     * Only targets has a default, so until a login and password are set the check stays in its
     * INFO-only state.
     */
    @ObjectClassDefinition(name = "Cytevik :: AEM Plugin :: Health Check :: Cache")
    public @interface Config {
        @AttributeDefinition(
                name = "Host",
                description = "Author host",
                type = AttributeType.STRING)
        String host();

        @AttributeDefinition(
                name = "Login",
                description = "User login for cache check",
                type = AttributeType.STRING)
        String login();

        @AttributeDefinition(
                name = "Password",
                description = "User password for cache check",
                type = AttributeType.PASSWORD)
        String password();

        @AttributeDefinition(
                name = "Targets",
                description = "Targets for cache check",
                type = AttributeType.STRING)
        String[] targets() default {"/editor.html", "/sites.html"};
    }
}

/*
 * STAND-IN for the Cytevik web API, which can't be reached here. Not part of the product: it
 * answers only the calls the bundles make, computing each answer from what it is sent.
 */
package com.cytevik.stubs.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.utils.URLEncodedUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class CytevikApiStandIn {

    private static final Pattern SUMMARY = Pattern.compile("/v2/content/checks/(\\d+)/summary");
    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    private static final Pattern PHONE = Pattern.compile("\\+?\\d[\\d ()/-]{6,}\\d");
    private static final String[] POLICY_WORDS = {"guarantee", "cheap", "free", "confidential", "lorem"};
    private static final String[] HIGH_PRIORITY_WORDS = {"confidential"};
    private static final int CRAWL_LIMIT = 25;

    /** A submitted page and how often its summary was asked for. */
    private static final class Check {
        final String html;
        int polls;

        Check(final String html) {
            this.html = html;
        }
    }

    private final Map<Long, Check> checks = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private final HttpClient crawler = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5)).followRedirects(HttpClient.Redirect.NORMAL).build();

    public int start(final int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final Map<String, String> query = query(exchange.getRequestURI());
        final boolean authorized = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).startsWith("Basic ");
        final Matcher summary = SUMMARY.matcher(path);
        try {
            if ("/auth/token".equals(path)) {
                answer(exchange, 200, object("token", "cms-" + sha256(query.getOrDefault("cms", "")).substring(0, 32)));
            } else if ("/v2/documentation/openapi_spec".equals(path)) {
                answer(exchange, 200, spec(query.getOrDefault("routefilter", "")));
            } else if (!authorized && (path.startsWith("/v2/content/") || path.startsWith("/v2/crossproduct/"))) {
                answer(exchange, 401, object("message", "Basic authorization required"));
            } else if ("/v2/content/check".equals(path) && "POST".equals(exchange.getRequestMethod())) {
                final long id = ids.incrementAndGet();
                checks.put(id, new Check(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                final JsonObject created = object("message", "Content check " + id + " created");
                created.addProperty("content_id", id);
                created.addProperty("status_code", 201);
                created.addProperty("success", true);
                answer(exchange, 201, created);
            } else if (summary.matches() && checks.containsKey(Long.valueOf(summary.group(1)))) {
                answer(exchange, 200, summary(Long.parseLong(summary.group(1))));
            } else if ("/v2/crossproduct/delete_impact".equals(path) && query.containsKey("url")) {
                answer(exchange, 200, deleteImpact(query.get("url")));
            } else {
                answer(exchange, 404, object("message", "Not found: " + path));
            }
        } catch (RuntimeException e) {
            answer(exchange, 500, object("message", String.valueOf(e)));
        }
    }

    /** Not done at the first poll; afterwards the summary computed from the submitted page. */
    private JsonObject summary(final long id) {
        final Check check = checks.get(id);
        final JsonObject result = new JsonObject();
        result.addProperty("id", id);
        synchronized (check) {
            if (check.polls++ == 0) {
                result.addProperty("is_done", false);
                return result;
            }
        }
        final Document page = Jsoup.parse(check.html);
        final String text = page.text();
        final int imagesWithoutAlt = page.select("img:not([alt])").size();
        final boolean titleMissing = page.title().trim().isEmpty();

        final JsonObject qa = new JsonObject();
        qa.addProperty("links", page.select("a[href]").size());
        qa.addProperty("email_addresses", count(EMAIL, text));
        qa.addProperty("phone_numbers", count(PHONE, text));
        qa.addProperty("meta_tags", page.select("meta").size());
        qa.addProperty("language", page.select("html").attr("lang"));
        final JsonObject seo = new JsonObject();
        seo.addProperty("content_issues", imagesWithoutAlt + (titleMissing ? 1 : 0));
        seo.addProperty("technical_issues", page.select("meta[name=description]").isEmpty() ? 1 : 0);
        seo.addProperty("mobile_issues", page.select("meta[name=viewport]").isEmpty() ? 1 : 0);
        final JsonObject accessibility = new JsonObject();
        accessibility.addProperty("images_without_alt", imagesWithoutAlt);
        accessibility.addProperty("title_missing", titleMissing);
        final JsonObject policy = new JsonObject();
        policy.add("matching_policies", words(text, POLICY_WORDS));
        policy.add("high_priority_matching_policies", words(text, HIGH_PRIORITY_WORDS));

        final JsonObject summary = new JsonObject();
        summary.add("quality_assurance", qa);
        summary.add("seov2", seo);
        summary.add("accessibility", accessibility);
        summary.add("policy", policy);
        result.addProperty("is_done", true);
        result.addProperty("size_bytes", check.html.getBytes(StandardCharsets.UTF_8).length);
        result.addProperty("title", page.title());
        result.add("summary", summary);
        return result;
    }

    /** Crawls the URL's origin from the URL itself and reports the pages that link to it. */
    private JsonObject deleteImpact(final String url) {
        final URI target = URI.create(url);
        final Set<String> seen = new LinkedHashSet<>();
        final Deque<String> queue = new ArrayDeque<>();
        final JsonArray linking = new JsonArray();
        queue.add(target.toString());
        boolean reachable = false;
        while (!queue.isEmpty() && seen.size() < CRAWL_LIMIT) {
            final String current = queue.poll();
            if (!seen.add(current)) {
                continue;
            }
            final String html = fetch(current);
            if (html == null) {
                continue;
            }
            reachable |= current.equals(target.toString());
            boolean linksToTarget = false;
            for (Element link : Jsoup.parse(html, current).select("a[href]")) {
                final String href = link.absUrl("href").replaceFirst("#.*$", "");
                if (href.equals(target.toString())) {
                    linksToTarget = true;
                } else if (href.startsWith(target.getScheme() + "://" + target.getRawAuthority() + "/")) {
                    queue.add(href);
                }
            }
            if (linksToTarget && !current.equals(target.toString())) {
                linking.add(current);
            }
        }
        final JsonObject inbound = new JsonObject();
        inbound.addProperty("count", linking.size());
        inbound.add("pages", linking);
        inbound.addProperty("target_reachable", reachable);
        inbound.addProperty("target_url", url);
        inbound.addProperty("pages_crawled", seen.size());
        final JsonObject relations = new JsonObject();
        relations.add("inbound_links", inbound);
        final JsonObject result = new JsonObject();
        result.add("relations", relations);
        return result;
    }

    private String fetch(final String url) {
        try {
            final HttpResponse<String> response = crawler.send(HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(10)).GET().build(), HttpResponse.BodyHandlers.ofString());
            return response.statusCode() == 200 ? response.body() : null;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** The paths of the spec in stubs/ whose route contains the filter. */
    private JsonObject spec(final String routeFilter) throws IOException {
        try (InputStream in = CytevikApiStandIn.class.getResourceAsStream("/openapi_spec.json")) {
            final JsonObject spec = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            final JsonObject paths = new JsonObject();
            spec.getAsJsonObject("paths").entrySet().stream()
                    .filter(route -> route.getKey().contains(routeFilter))
                    .forEach(route -> paths.add(route.getKey(), route.getValue()));
            spec.add("paths", paths);
            return spec;
        }
    }

    private static JsonArray words(final String text, final String[] words) {
        final String lower = text.toLowerCase(Locale.ROOT);
        final JsonArray found = new JsonArray();
        Arrays.stream(words).filter(word -> Pattern.compile("\\b" + word + "\\b").matcher(lower).find()).forEach(found::add);
        return found;
    }

    private static int count(final Pattern pattern, final String text) {
        final Matcher matcher = pattern.matcher(text);
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    private static Map<String, String> query(final URI uri) {
        final Map<String, String> query = new ConcurrentHashMap<>();
        URLEncodedUtils.parse(uri, StandardCharsets.UTF_8).forEach(pair -> query.put(pair.getName(), String.valueOf(pair.getValue())));
        return query;
    }

    private static JsonObject object(final String name, final String value) {
        final JsonObject object = new JsonObject();
        object.addProperty(name, value);
        return object;
    }

    private static String sha256(final String value) {
        try {
            final StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(final HttpExchange exchange, final int status, final JsonObject body) throws IOException {
        final byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

/*
 * STAND-IN for AEM, the host that loads the bundles and can't run here. Not part of the product:
 * built on wcm.io AEM Mocks with an Oak repository, it loads the content of stubs/, registers every
 * component of the impl bundle from its generated descriptors, adds the AEM services the mocks
 * lack, starts the Cytevik API stand-in and serves HTTP on localhost (port 4502 by default).
 */
package com.cytevik.stubs.aem;

import com.adobe.granite.license.ProductInfoProvider;
import com.adobe.granite.security.user.UserManagementService;
import com.cytevik.stubs.api.CytevikApiStandIn;
import com.day.cq.contentsync.handler.util.RequestResponseFactory;
import com.day.cq.wcm.webservicesupport.ConfigurationManager;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.wcm.testing.mock.aem.context.AemContextImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.osgi.services.HttpClientBuilderFactory;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.engine.SlingRequestProcessor;
import org.apache.sling.testing.mock.sling.MockSling;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.osgi.service.cm.ConfigurationAdmin;

public class AemStandIn extends AemContextImpl {

    private static final String IMPL_BUNDLE = "com.cytevik.aem.plugin.impl";

    private final Properties settings = new Properties();
    private final CytevikApiStandIn api = new CytevikApiStandIn();
    private SlingStandIn sling;

    public static void main(final String[] args) throws Exception {
        final AemStandIn aem = new AemStandIn();
        final int port;
        try {
            aem.start();
            port = aem.serve();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
            return;
        }
        System.out.println("AEM stand-in serving http://localhost:" + port + " (Ctrl+C stops it)");
        Thread.currentThread().join();
    }

    /** Settings from standin.properties, each overridable by a system property of the same name. */
    public String setting(final String name) {
        return System.getProperty(name, settings.getProperty(name));
    }

    /** Repository, services, components and the Cytevik API stand-in; no HTTP yet. */
    public void start() throws Exception {
        try (InputStream in = AemStandIn.class.getResourceAsStream("/standin.properties")) {
            settings.load(in);
        }
        setResourceResolverType(ResourceResolverType.JCR_OAK);
        setUp();
        final int apiPort = api.start(Integer.parseInt(setting("api.port")));
        System.out.println("Cytevik API stand-in on http://localhost:" + apiPort);

        loadContent();
        sling = new SlingStandIn(bundleContext());
        registerAdapter(ResourceResolver.class, ConfigurationManager.class,
                (Function<ResourceResolver, ConfigurationManager>) AemServicesStandIn.CloudServices::new);
        registerService(HttpClientBuilderFactory.class, AemServicesStandIn.httpClients(apiPort));
        registerService(ProductInfoProvider.class, AemServicesStandIn.productInfo(
                setting("aem.product.name"), setting("aem.product.shortName"), setting("aem.product.version")));
        // UserManagementService is registered as a proxy whose every call throws, unlike the
        // working service AEM provides.
        registerService(UserManagementService.class, AemServicesStandIn.unused(UserManagementService.class));
        registerService(SlingRequestProcessor.class, sling);
        registerService(RequestResponseFactory.class, sling);
        configure();
        registerComponents();
    }

    /** The content of stubs/ (content.json, then its files), and the impl bundle's initial content. */
    private void loadContent() throws Exception {
        final JsonObject content;
        try (InputStream in = AemStandIn.class.getResourceAsStream("/content.json")) {
            content = JsonParser.parseString(substitute(new String(in.readAllBytes(), StandardCharsets.UTF_8))).getAsJsonObject();
        }
        for (Map.Entry<String, JsonElement> tree : content.getAsJsonObject("trees").entrySet()) {
            load().json(new ByteArrayInputStream(tree.getValue().toString().getBytes(StandardCharsets.UTF_8)), tree.getKey());
        }
        for (Map.Entry<String, JsonElement> file : content.getAsJsonObject("files").entrySet()) {
            load().binaryFile("/files/" + file.getValue().getAsString(), file.getKey());
        }
        final Manifest manifest = implManifest();
        for (String entry : manifest.getMainAttributes().getValue("Sling-Initial-Content").split(",")) {
            final String folder = entry.split(";")[0].trim();
            final String target = entry.replaceFirst(".*path:=", "").split(";")[0].trim();
            for (String file : bundleFiles(folder)) {
                load().binaryFile("/" + file, target + file.substring(folder.length()));
            }
        }
        resourceResolver().commit();
    }

    /** The configurations of standin-config.json, with ${setting} replaced, put into ConfigurationAdmin. */
    private void configure() throws IOException {
        final JsonObject configurations;
        try (InputStream in = AemStandIn.class.getResourceAsStream("/standin-config.json")) {
            configurations = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        final ConfigurationAdmin configurationAdmin = getService(ConfigurationAdmin.class);
        for (Map.Entry<String, JsonElement> configuration : configurations.entrySet()) {
            final Hashtable<String, Object> properties = new Hashtable<>();
            for (Map.Entry<String, JsonElement> property : configuration.getValue().getAsJsonObject().entrySet()) {
                final JsonElement value = property.getValue();
                properties.put(property.getKey(), value.isJsonArray()
                        ? new Gson().fromJson(value, String[].class)
                        : value.getAsJsonPrimitive().isBoolean() ? (Object) value.getAsBoolean()
                        : value.getAsJsonPrimitive().isNumber() ? (Object) value.getAsInt() : substitute(value.getAsString()));
            }
            configurationAdmin.getConfiguration(configuration.getKey()).update(properties);
        }
    }

    private String substitute(final String value) {
        final Matcher matcher = Pattern.compile("\\$\\{([^}]+)}").matcher(value);
        final StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(result, Matcher.quoteReplacement(setting(matcher.group(1))));
        }
        return matcher.appendTail(result).toString();
    }

    /** Every component the impl bundle's Service-Component header names, each once its references are there. */
    private void registerComponents() throws Exception {
        final List<String> pending = new ArrayList<>();
        for (String descriptor : implManifest().getMainAttributes().getValue("Service-Component").split(",")) {
            try (InputStream in = AemStandIn.class.getClassLoader().getResourceAsStream(descriptor.trim())) {
                pending.add(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                        .getElementsByTagName("implementation").item(0).getAttributes().getNamedItem("class").getNodeValue());
            }
        }
        final Map<String, String> failures = new LinkedHashMap<>();
        boolean progress = true;
        while (!pending.isEmpty() && progress) {
            progress = false;
            for (String component : new ArrayList<>(pending)) {
                try {
                    registerInjectActivateService(Class.forName(component));
                    pending.remove(component);
                    progress = true;
                } catch (RuntimeException e) {
                    failures.put(component, String.valueOf(e.getMessage()));
                }
            }
        }
        pending.forEach(component -> System.err.println("Not registered: " + component + ": " + failures.get(component)));
    }

    private static Manifest implManifest() throws IOException {
        final Enumeration<URL> manifests = AemStandIn.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
        while (manifests.hasMoreElements()) {
            try (InputStream in = manifests.nextElement().openStream()) {
                final Manifest manifest = new Manifest(in);
                if (IMPL_BUNDLE.equals(manifest.getMainAttributes().getValue("Bundle-SymbolicName"))) {
                    return manifest;
                }
            }
        }
        throw new IllegalStateException("The impl bundle is not on the classpath");
    }

    /** The files below a folder of the impl bundle, whether it is a jar or a classes folder. */
    private static List<String> bundleFiles(final String folder) throws Exception {
        final URL url = AemStandIn.class.getClassLoader().getResource(folder);
        if ("jar".equals(url.getProtocol())) {
            return Collections.list(((JarURLConnection) url.openConnection()).getJarFile().entries()).stream()
                    .map(JarEntry::getName).filter(name -> name.startsWith(folder + "/") && !name.endsWith("/"))
                    .collect(Collectors.toList());
        }
        final Path root = Paths.get(url.toURI());
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(Files::isRegularFile)
                    .map(file -> folder + "/" + root.relativize(file).toString().replace('\\', '/'))
                    .collect(Collectors.toList());
        }
    }

    /** HTTP on localhost at the aem.port setting; several requests at once. */
    public int serve() throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(setting("aem.port"))), 0);
        server.setExecutor(Executors.newFixedThreadPool(8));
        final WorkflowStandIn workflows = new WorkflowStandIn(sling);
        server.createContext("/", exchange -> {
            // the mocks' adapter manager is bound per thread
            MockSling.setAdapterManagerBundleContext(bundleContext());
            // Each request runs with an administrative resolver, whatever credentials it carries,
            // whereas AEM authenticates the request and resolves content with that user's rights.
            try (ResourceResolver resolver = getService(ResourceResolverFactory.class).getAdministrativeResourceResolver(null)) {
                final Map<String, Object> parameters = parameters(exchange);
                final String path = exchange.getRequestURI().getPath();
                if ("POST".equals(exchange.getRequestMethod()) && "/etc/workflow/instances".equals(path)) {
                    answer(exchange, 200, "application/json", workflows.start(resolver, first(parameters, "model"),
                            first(parameters, "payloadType"), first(parameters, "payload")).getBytes(StandardCharsets.UTF_8));
                } else if ("POST".equals(exchange.getRequestMethod())) {
                    answer(exchange, 200, "application/json", sling.post(resolver, path, parameters).getBytes(StandardCharsets.UTF_8));
                } else {
                    final MockSlingHttpServletRequest request = sling.request(resolver, exchange.getRequestMethod(), path, parameters);
                    exchange.getRequestHeaders().forEach((name, values) -> values.forEach(value -> request.addHeader(name, value)));
                    final MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
                    sling.process(request, response);
                    answer(exchange, response.getStatus(), response.getContentType(), response.getOutput());
                }
            } catch (Exception e) {
                e.printStackTrace();
                answer(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    private static Map<String, Object> parameters(final HttpExchange exchange) throws IOException {
        final Map<String, List<String>> values = new LinkedHashMap<>();
        URLEncodedUtils.parse(exchange.getRequestURI(), StandardCharsets.UTF_8)
                .forEach(pair -> values.computeIfAbsent(pair.getName(), name -> new ArrayList<>()).add(pair.getValue()));
        if ("POST".equals(exchange.getRequestMethod())) {
            URLEncodedUtils.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8)
                    .forEach(pair -> values.computeIfAbsent(pair.getName(), name -> new ArrayList<>()).add(pair.getValue()));
        }
        final Map<String, Object> parameters = new HashMap<>();
        values.forEach((name, list) -> parameters.put(name, list.toArray(new String[0])));
        return parameters;
    }

    private static String first(final Map<String, Object> parameters, final String name) {
        final String[] values = (String[]) parameters.get(name);
        return values == null ? null : values[0];
    }

    private static void answer(final HttpExchange exchange, final int status, final String contentType, final byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

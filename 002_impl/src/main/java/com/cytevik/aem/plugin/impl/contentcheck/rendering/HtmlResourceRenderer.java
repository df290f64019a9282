/*
 * Renders repository paths to HTML by sending internal GET requests through SlingRequestProcessor
 * on a service resolver and capturing the response body. Those requests carry wcmmode=disabled and
 * dofunkythings=true, so ContentRenderFilter tags each component root along the way.
 * getRenderedResourceAsZip packs the rendered page as index.html together with every non-empty CSS
 * or JS resource returned by HtmlExtractor. It passes this renderer to the extractor, which uses
 * it to fetch renderer-served paths. A missing resource, failed login, or render error becomes an
 * empty Optional.
 */
package com.cytevik.aem.plugin.impl.contentcheck.rendering;

import com.day.cq.contentsync.handler.util.RequestResponseFactory;
import com.day.cq.wcm.api.WCMMode;
import com.cytevik.aem.plugin.contentcheck.rendering.HtmlDocument;
import com.cytevik.aem.plugin.contentcheck.rendering.HtmlExtractor;
import com.cytevik.aem.plugin.contentcheck.rendering.ResourceRenderer;
import com.cytevik.aem.plugin.impl.CytevikServiceResourceResolverProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.engine.SlingRequestProcessor;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
        service = ResourceRenderer.class
        )
public class HtmlResourceRenderer implements ResourceRenderer {
  private static final Logger LOG = LoggerFactory.getLogger(HtmlResourceRenderer.class);

  @Reference
  private SlingRequestProcessor requestProcessor;

  @Reference
  private RequestResponseFactory requestResponseFactory;

  @Reference
  private CytevikServiceResourceResolverProvider resourceResolverProvider;

  @Reference
  private HtmlExtractor htmlExtractor;

  @Override
  public Optional<String> getRenderedResource(String resourcePathToRender) {
    LOG.info("Rendering resource '{}'", resourcePathToRender);
    // The jsoup round trip normalizes the markup into a full, indented document.
    // getRawRenderedResource returns the body exactly as produced.
    return renderResource(resourcePathToRender)
            .map(html -> new HtmlDocumentImpl(resourcePathToRender, html))
            .map(HtmlDocumentImpl::toString);
  }

  @Override
  public Optional<String> getRawRenderedResource(String resourcePathToRender) {
    return renderResource(resourcePathToRender);
  }

  private Optional<String> renderResource(String path) {
    Optional<String> renderedResource = Optional.empty();
    // A resolver is opened per render and closed afterwards. Errors are logged and leave the
    // result empty.
    try (final ResourceResolver resourceResolver =
                 resourceResolverProvider.getServiceResolver()) {
      renderedResource = retrieveRenderedResource(path, resourceResolver);
    } catch (LoginException e) {
      LOG.error("Could not create resource resolver to read {}", path, e);
    } catch (ServletException | IOException e) {
      LOG.error("Could not render resource {}", path, e);
    }
    return renderedResource;
  }

  public byte[] getRenderedResourceAsZip(String resourcePathToRender) throws IOException {
    // A failed render still produces a zip, holding an empty index.html and no resources, because
    // the empty document references nothing.
    final String renderedHtmlIndex = renderResource(resourcePathToRender).orElse("");
    byte[] result;
    try (ByteArrayOutputStream baos = new ByteArrayOutputStream(1024 * 1024)) {
      try (ZipArchiveOutputStream zipOut = new ZipArchiveOutputStream(baos)) {

        ZipArchiveEntry zipEntry = new ZipArchiveEntry("index.html");
        // The size comes from the UTF-8 byte count, not the string length. For example, "é" is one
        // char but two bytes.
        byte[] renderedHtml = renderedHtmlIndex.getBytes(StandardCharsets.UTF_8);
        zipEntry.setSize(renderedHtml.length);
        LOG.debug("[{}] Storing index.html with size {}", resourcePathToRender, renderedHtml.length);
        zipOut.putArchiveEntry(zipEntry);

        try (InputStream indexHtmlIn = new ByteArrayInputStream(renderedHtml)) {
          IOUtils.copy(indexHtmlIn, zipOut);
        }
        zipOut.closeArchiveEntry();

        HtmlDocument processedDocument = new HtmlDocumentImpl(resourcePathToRender, renderedHtmlIndex);
        // Resource keys become entry names as they are, so "/etc.clientlibs/site.css?v=1" keeps
        // its leading slash and query in the zip.
        Map<String, byte[]> resources = htmlExtractor.getResources(processedDocument, this);

        for (Map.Entry<String, byte[]> resource : resources.entrySet()) {
          final long resourceSize = resource.getValue().length;
          // Zero-length content, such as a failed render or absent jcr:data cached as "", gets no
          // entry.
          if (resourceSize < 1) {
            LOG.debug("[{}] Skipping empty resource {} for embedding", resourcePathToRender, resource.getKey());
            continue;
          }
          LOG.debug("[{}] Processing resource {} for embedding with size {}", resourcePathToRender, resource.getKey(), resource.getValue().length);
          ZipArchiveEntry zipArchiveEntry = new ZipArchiveEntry(resource.getKey());
          zipArchiveEntry.setSize(resourceSize);
          zipOut.putArchiveEntry(zipArchiveEntry);

          try (InputStream resourceIn = new ByteArrayInputStream(resource.getValue())) {
            IOUtils.copy(resourceIn, zipOut);
          }

          zipOut.closeArchiveEntry();
        }

        // finish writes the zip's central directory. toByteArray must follow it, since zipOut is
        // only closed after this block.
        zipOut.finish();
        result = baos.toByteArray();
        LOG.debug("[{}] Finished creating zip with {} bytes", resourcePathToRender, result.length);
      }
    }
    return result;
  }

  private Optional<String> retrieveRenderedResource(
          String resourcePathToRender, ResourceResolver resourceResolver)
          throws ServletException, IOException {
    Resource resourceToRender = resourceResolver.resolve(resourcePathToRender);

    // A missing path returns empty without dispatching any request.
    if (ResourceUtil.isNonExistingResource(resourceToRender)) {
      LOG.warn(
              "Requested resource '{}' cannot be found in repository for rendering",
              resourcePathToRender);
      return Optional.empty();
    }

    final Map<String, Object> requestParameters = new HashMap<>();
    requestParameters.put("wcmmode", "disabled");
    // This parameter is what makes ContentRenderFilter process the render.
    requestParameters.put("dofunkythings", "true");

    final HttpServletRequest request =
            new FakeHttpServletRequest("GET", resourcePathToRender, requestParameters);
    WCMMode.DISABLED.toRequest(request);
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Everything the request processor writes ends up in out.
    final HttpServletResponse response = requestResponseFactory.createResponse(out);

    requestProcessor.processRequest(request, response, resourceResolver);

    final String renderedResource = out.toString("UTF-8");
    // An empty body is reported the same way as a failure, as an empty Optional.
    return renderedResource.isEmpty() ? Optional.empty() : Optional.of(renderedResource);
  }
}

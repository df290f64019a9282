/*
 * HtmlDocument backed by a jsoup Document that the constructor parses once and configures for
 * four-space indented output without width-based wrapping. Every other method acts on that single
 * tree. select and create hand out new HtmlElementImpl wrappers around live jsoup elements, so
 * edits made through them show up in toString.
 */
package com.cytevik.aem.plugin.impl.contentcheck.rendering;

import com.cytevik.aem.plugin.contentcheck.rendering.HtmlDocument;
import com.cytevik.aem.plugin.contentcheck.rendering.HtmlElement;

import java.util.function.Consumer;
import java.util.stream.Stream;

import lombok.Getter;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HtmlDocumentImpl implements HtmlDocument {
  private static final Logger LOG = LoggerFactory.getLogger(HtmlDocumentImpl.class);

  private static final int INDENT_AMOUNT = 4;

  @Getter
  private String resourcePath;

  private Document document;

  public HtmlDocumentImpl(final String resourcePath, String html) {
    this.resourcePath = resourcePath;
    // jsoup adds any missing html, head and body elements, so a component fragment ends up inside
    // body and toString returns a full document.
    document = Jsoup.parse(html);
    document.outputSettings().indentAmount(INDENT_AMOUNT);
    document.outputSettings().maxPaddingWidth(-1); // Don't wrap indented html at a certain width
  }

  public HtmlElement create(String elementName) {
    // The element belongs to this document but is not attached to the tree until it is inserted
    // somewhere.
    Element element = document.createElement(elementName);
    return new HtmlElementImpl(element);
  }

  @Override
  public void rootAttr(String attributeName, String attributeValue) {
    // The root is the first element child of body, after any leading text or comment. A body
    // without elements only logs a warning.
    Element componentRoot = document.body().firstElementChild();
    if (componentRoot != null) {
      componentRoot.attr(attributeName, attributeValue);
    } else {
      LOG.warn("Could not set attribute " + attributeName + " to " + attributeValue + " on root");
    }
  }

  @Override
  public Stream<HtmlElement> select(String selector) {
    // Each call wraps the matches in new HtmlElementImpl objects, so two selects never return
    // identical wrapper instances for the same element.
    return document.select(selector).stream().map(e -> new HtmlElementImpl(e));
  }

  public void select(String selector, Consumer<HtmlElement> consumer) {
    select(selector).forEach(consumer);
  }

  @Override
  public String toString() {
    return document.toString();
  }

}

/*
 * Thin wrapper around a jsoup Element. The mutators change that element in place and return this
 * for chaining.
 */
package com.cytevik.aem.plugin.impl.contentcheck.rendering;

import com.cytevik.aem.plugin.contentcheck.rendering.HtmlElement;

import javax.annotation.Nonnull;

import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Element;

public class HtmlElementImpl implements HtmlElement {

  private Element element;

  public HtmlElementImpl(Element element) {
    this.element = element;
  }

  @Override
  public @Nonnull
  String attr(String attributeKey) {
    // jsoup returns "" for a missing attribute, never null, which is what the @Nonnull contract
    // relies on.
    return element.attr(attributeKey);
  }

  public HtmlElement attr(String attributeKey, String attributeValue) {
    this.element.attr(attributeKey, attributeValue);
    return this;
  }

  public HtmlElement text(String text) {
    this.element.text(text);
    return this;
  }

  public HtmlElement data(String data) {
    // A DataNode's content is written out without escaping, unlike text(), which is what script or
    // style bodies need.
    this.element.appendChild(new DataNode(data));
    return this;
  }

  public void replaceWith(HtmlElement htmlElement) {
    // The other element's HTML is re-parsed into a new sibling after this one, and then this
    // element is removed. The passed wrapper's own element is not moved.
    element.after(htmlElement.toString()).remove();
  }

  @Override
  public String toString() {
    return element.toString();
  }

}

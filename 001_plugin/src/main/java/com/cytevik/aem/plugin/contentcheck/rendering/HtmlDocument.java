package com.cytevik.aem.plugin.contentcheck.rendering;

import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * The stream from select is single-use; use the consumer overload to visit matches without holding
 * a stream.
 */
public interface HtmlDocument {
    String getResourcePath();

    /**
     * Create a <code>HtmlElement</code> for given HTML tag name.
     * 
     * @param tagName a valid HTML tag name.
     * @return element of given type with no attributes and children. Its data and text is un-set.
     * @throws IllegalArgumentException if tag name is invalid.
     */
    public HtmlElement create(String tagName);

    /**
     * Applies to the document root, not to elements found through select.
     */
    public void rootAttr(String key, String value);

    /**
     * Apply selection of elements matching given css query.
     * 
     * @param query the css compatible query to select elements. 
     * @return stream over selected elements which could be consumed only once.
     */
    public Stream<HtmlElement> select(String query);

    /**
     * Apply selection on all matching elements.
     * 
     * @param query the css compatible query.
     * @param consumer called over all elements which match the query.
     */
    public void select(String query, Consumer<HtmlElement> consumer);
}

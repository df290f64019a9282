package com.cytevik.aem.plugin.contentcheck.rendering;

/**
 * Generic HTML element abstraction.
 */
public interface HtmlElement {
    /**
     * Access a defined attribute for this element.
     * 
     * @param name the attribute identifier.
     * @return attribute value or null if current element is missing such attribute.
     */
    public String attr(String name);

    /**
     * Set attribute for current HTML element.
     * 
     * @param name  the name of attribute.
     * @param value attribute value. Must NOT be null.
     * @return current element.
     */
    public HtmlElement attr(String name, String value);

    /**
     * Used to replace text if not child elements, or text itself otherwise.
     * 
     * @param text the text to apply. Empty string will set no text, use <code>null</code> to remove text.
     * @return the current element.
     */
    public HtmlElement text(String text);

    /**
     * Set private raw data context for further use.
     * 
     * @param data element extra data.
     * @return the current element.
     */
    public HtmlElement data(String data);

    /**
     * Replace current node in a document with given input node.
     * 
     * @param element the new element to replace current one in a document.
     */
    public void replaceWith(HtmlElement element);
}

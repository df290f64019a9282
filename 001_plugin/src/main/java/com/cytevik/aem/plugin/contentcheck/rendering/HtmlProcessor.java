/*
 * Contract that takes an HTML document and a resource renderer and returns a processed HTML
 * document.
 */
package com.cytevik.aem.plugin.contentcheck.rendering;

public interface HtmlProcessor {
    HtmlDocument processHtml(HtmlDocument html, ResourceRenderer resourceRenderer);
}

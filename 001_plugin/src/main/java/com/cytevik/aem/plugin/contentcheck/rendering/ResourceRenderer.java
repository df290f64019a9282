package com.cytevik.aem.plugin.contentcheck.rendering;

import java.io.IOException;
import java.util.Optional;

/**
 * A simple service which can translate AEM paths based on document rendering type slightly to support different Java
 * API access or Sling inclusion mechanism.
 */
public interface ResourceRenderer {
    /**
     * Renders current node to a resolved Java String. This is what we send to the local service which only deals with
     * its own custom base URL. We never inline these resources using JSoup so we can post process null results which
     * usually come from HTML escaping of content which would render as plain text in such case.
     *
     * @param absolutePath absolute AEM path for which content is requested.
     * @return optional of resolved content.
     */
    public Optional<String> getRenderedResource(String absolutePath);

    /**
     * Renders a partial resource without post processing and relative links transformation phase. Use this method only
     * to transform embedded resources (like script file for example) to obtain their original content.
     *
     * @param absolutePath absolute AEM path for which content is requested, usually of type ".js", "css", ".html"
     * @return resolved or optional-empty if unable to resolve a resource.
     */
    public Optional<String> getRawRenderedResource(String absolutePath);

    /**
     * Compress page URL and return zip as byte array.
     * 
     * @return byte array of zip contents.
     * @throws IOException in case of compression error.
     */
    @Deprecated
    public byte[] getRenderedResourceAsZip(String absolutePath) throws IOException;
}

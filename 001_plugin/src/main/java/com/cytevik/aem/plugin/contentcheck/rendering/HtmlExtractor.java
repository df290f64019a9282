package com.cytevik.aem.plugin.contentcheck.rendering;

import java.util.Map;

/**
 * Use implemented filters to extract specific resources. Allows filters to transform elements so they correctly link
 * internally similar CSS or JS file to prevent duplication upon import. Read block entries to skip content which is
 * hidden.
 */
public interface HtmlExtractor {
    /**
     * @param parser already parsed document that is ready to use.
     * @param resourcePathToContentCallback callback to use on resources which should resolve generated content for
     *                                 given resource path.
     * @return map of generated resources needed to pass this updated page to the Cytevik library.
     */
    public Map<String,byte[]> getResources(HtmlDocument parser, ResourceRenderer resourcePathToContentCallback);
}

/*
 * Sling Model adapted from a workflow step's MetaDataMap. It reads the
 * combinedVerificationConfiguration array that VerificationConfigurationPostProcessor writes and
 * turns each JSON string in it into a ContentCheckConfigEntry for ContentCheckVerifyProcess to
 * evaluate.
 */
package com.cytevik.aem.plugin.impl.contentcheck.workflow;

import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.google.gson.Gson;
import com.cytevik.aem.plugin.contentcheck.ContentCheckConfigEntry;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.sling.models.annotations.Model;
import org.apache.sling.models.annotations.injectorspecific.Self;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(adaptables = MetaDataMap.class)
public class ContentCheckVerificationProperties {
    private static final Logger LOG = LoggerFactory.getLogger(ContentCheckVerificationProperties.class);

    @Self
    private MetaDataMap metaDataMap;

    public List<ContentCheckConfigEntry> getJsonPathToThreshold() {
        // A missing property yields an empty array and therefore an empty list, so no check can
        // fail.
        String[] verificationConfiguration = metaDataMap.get("combinedVerificationConfiguration", new String[0]);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Got verificationConfiguration '{}'", Arrays.toString(verificationConfiguration));
        }
        return Arrays.stream(verificationConfiguration)
                .map(e -> new Gson().fromJson(e, ContentCheckConfigEntry.class))
                .collect(Collectors.toList());
    }

}

/*
 * Holds the per-path context configuration that the servlet serializes to JSON, as plain fields
 * with Lombok-generated getters and setters plus a few hand-written boolean accessors. Setting
 * content-check credentials builds a Basic authorization header, keeps it in a transient field and
 * enables the unpublish check.
 */
package com.cytevik.aem.plugin.impl;

import com.cytevik.aem.plugin.CytevikContextConfiguration;

import java.io.Serializable;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.jackrabbit.util.Base64;

public class CytevikContextConfigurationImpl implements CytevikContextConfiguration, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * String fields start as "" so an unset value appears as an empty string. requestPath has no
     * default and stays null until set, and Gson omits null fields by default.
     */
    @Getter
    @Setter(onMethod_ = {@Override})
    private String overlaySrc = "";
    @Getter
    @Setter(onMethod_ = {@Override})
    private String xfOverlaySrc = "";
    @Getter
    @Setter(onMethod_ = {@Override})
    private String domain = "";
    @Getter
    @Setter(onMethod_ = {@Override})
    private String token = "";
    @Getter
    @Setter(onMethod_ = {@Override})
    private String authorContentPath = "";
    @Getter
    @Setter(onMethod_ = {@Override})
    private String externalContentPath = "";
    @Getter(onMethod_ = {@Override})
    @Setter(onMethod_ = {@Override})
    private String publicUrl = "";
    /**
     * Read and written only through the hand-written isPrivate and setPrivate below.
     */
    private boolean isPrivate;
    private boolean isNewUI;
    @Getter
    @Setter(onMethod_ = {@Override})
    private String requestPath;

    @Getter
    @Setter
    private boolean universalEditorIntegration;

    private transient String authorization; // "Basic <base64 encoded username:password>"

    /**
     * canPrePublishCheck is controlled by setCanContentCheck and canContentCheck.
     * canUnpublishCheck has no setter and becomes true only when setAuthorization receives both
     * credentials.
     */
    private boolean canPrePublishCheck;

    private boolean canUnpublishCheck;

    public boolean isPrivate() {
        return isPrivate;
    }

    @Override
    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    @Override
    public void setAuthorization(String contentCheckUsername, String contentCheckPassword) {
        // Username and password must both be non-empty; otherwise nothing changes and an earlier
        // header and flag stay as they were. For user a and password b, the header is "Basic "
        // followed by the Base64 of a:b.
        if (StringUtils.isNoneEmpty(contentCheckUsername, contentCheckPassword)) {
            authorization = "Basic " + Base64.encode(contentCheckUsername + ":" + contentCheckPassword);
            canUnpublishCheck = true;
        }
    }

    @Override
    public Optional<String> getAuthorization() {
        // Empty until setAuthorization has received two non-empty credentials.
        return Optional.ofNullable(authorization);
    }

    @Override
    public void setCanContentCheck(boolean value) {
        canPrePublishCheck = value;
    }

    @Override
    public boolean canContentCheck() {
        return canPrePublishCheck;
    }

    public boolean isUniversalEditorIntegrationEnabled() {
        return universalEditorIntegration;
    }

    @Override
    public void setUniversalEditorIntegrationEnabled(boolean enabled) {
        universalEditorIntegration = enabled;
    }

    public boolean canUnpublishCheck() {
        return canUnpublishCheck;
    }

    public boolean isNewUI() {
        return isNewUI;
    }

    @Override
    public void setNewUI(boolean newUI) {
        isNewUI = newUI;
    }

}

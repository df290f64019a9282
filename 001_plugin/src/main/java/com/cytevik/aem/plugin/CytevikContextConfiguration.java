package com.cytevik.aem.plugin;

import java.util.Optional;

/**
 * Instances of this class are context specific. So for example when context path
 * is "/content/<some-site-path>" then we may use same config if path prefix in
 * available config e.g. "/content/<some-site-path>" vs requested
 * "/content/<some-site-path>/saas" Each instance is independent and has two
 * context paths - usually the same unless this is a MSM setup. If so then we
 * have a delta config defined on Author but still should see live site
 * configuration positive matches in remote service.
 */
public interface CytevikContextConfiguration {
    String getOverlaySrc();
    void setOverlaySrc(String overlaySrc);

    String getXfOverlaySrc();
    void setXfOverlaySrc(String xfOverlaySrc);

    String getDomain();
    void setDomain(String domain);

    /**
     * Token kept for this context; basic-auth credentials are stored separately and read through
     * getAuthorization.
     */
    String getToken();
    void setToken(String token);

    /**
     * Returns the context path of the site. This is needed when deciding if a request is related to the site
     */
    String getAuthorContentPath();
    /**
     * Author and external paths are set independently; callers outside an MSM setup usually pass
     * the same value to both.
     */
    void setAuthorContentPath(String contentPath);

    /**
     * Returns the context path of the external site. This is needed when deciding if a summary can exist for the content path
     */
    String getExternalContentPath();
    void setExternalContentPath(String externalPath);

    /**
     * Returns the url of the content that we want to check, the content needs to be publicly exposed
     */
    String getPublicUrl();
    void setPublicUrl(String publicUrl);

    /**
     * Returns if we want to check the content without having to make it public
     */
    boolean isPrivate();
    /**
     * Replaces the deprecated canUnpublishCheck; new callers should read isPrivate.
     */
    void setPrivate(boolean isPrivate);

    /**
     * Returns the full, authoritative request path to the remote check service.
     */
    String getRequestPath();
    void setRequestPath(String requestPath);

    /**
     * Returns the stored authorization string containing encoded credentials for basic auth access. Will not
     * return read if setAuthorization user credentials are cleared.
     */
    Optional<String> getAuthorization();

    /**
     * Sets the user credentials for basic auth access to current configuration.
     * Whenever username is blank stored authorization string will be blank too.
     *
     * @param username non-blank to set authorization or blank to clear it.
     * @param password the password of the given user.
     */
    void setAuthorization(String username, String password);

    /**
     * Controls canContentCheck only; it does not change isPrivate or the authorization.
     */
    void setCanContentCheck(boolean canContentCheck);
    /**
     * @deprecated Please use {@link #isPrivate()} instead
     */
    @Deprecated
    boolean canUnpublishCheck();
    boolean canContentCheck();

    /**
     * Per-context switch, read alongside the service-wide
     * CytevikService.isUniversalEditorEnabled.
     */
    boolean isUniversalEditorIntegrationEnabled();
    void setUniversalEditorIntegrationEnabled(boolean universalEditorIntegrationEnabled);

    boolean isNewUI();
    void setNewUI(boolean isNewUI);
}

package com.cytevik.aem.plugin.contentcheck;

import com.google.gson.JsonObject;

import java.util.Optional;

/**
 * This is a service to interact with server. It only deals with AEM paths and internally does page URLs resolve for
 * us. Item ID is logged when we can get it from result which is good enough for now, but later maybe these need to be
 * bind together.
 */
public interface ContentCheckService {
    Optional<ContentCheckRequest> runContentCheckForPath(String contentPagePath);
    /**
     * itemId is a primitive long, so an Optional from ContentCheckRequest.getContentId must be
     * unwrapped first.
     */
    Optional<JsonObject> getContentCheckResult(String contentPagePath, long itemId);
}

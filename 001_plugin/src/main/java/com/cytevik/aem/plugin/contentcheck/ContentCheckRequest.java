package com.cytevik.aem.plugin.contentcheck;

import java.util.Optional;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
public class ContentCheckRequest {
    /**
     * id from remote Cytevik service, we are relying on null/not null logic
     * to decide if object is initialized therefore the Long wrapper type
     */
    private Long content_id;
    private int status_code;
    private boolean success;
    private @Getter
    String message;
    /**
     * The only field set locally; the others have no setters and keep their defaults unless filled
     * otherwise.
     */
    private @Getter
    @Setter
    String repositoryPath;

    public Optional<Long> getContentId() {
        return Optional.ofNullable(content_id);
    }

    public int getStatusCode() {
        return status_code;
    }

    public boolean isSuccess() {
        return success;
    }
}

package com.cytevik.aem.plugin.impl.healthcheck.core;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Collects the entries of one health check run in the order they were added.
 */
public class ResultLog {

    private final List<Entry> entries = new ArrayList<>();

    public void add(final Entry entry) {
        entries.add(entry);
    }

    List<Entry> getEntries() {
        return entries;
    }

    /**
     * One line of a health check result.
     */
    @Getter
    public static class Entry {
        private final Result.Status status;
        private final String message;

        public Entry(final Result.Status status, final String message) {
            this.status = status;
            this.message = message;
        }
    }
}

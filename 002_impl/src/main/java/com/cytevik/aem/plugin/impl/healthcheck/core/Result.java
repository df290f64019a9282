package com.cytevik.aem.plugin.impl.healthcheck.core;

import java.util.Iterator;

/**
 * Outcome of a health check: the entries of its {@link ResultLog}.
 */
public class Result implements Iterable<ResultLog.Entry> {

    /**
     * Status of a single entry.
     */
    public enum Status {
        OK, INFO, WARN, CRITICAL
    }

    private final ResultLog log;

    public Result(final ResultLog log) {
        this.log = log;
    }

    @Override
    public Iterator<ResultLog.Entry> iterator() {
        return log.getEntries().iterator();
    }
}

/*
 * Holds one HTTP header as a name and value taken from a two-element parts array. Check the array
 * with isValid first, because the constructor reads indexes 0 and 1 unchecked and would throw on a
 * shorter array.
 */
package com.cytevik.aem.plugin;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class HttpHeader {
    static final int INDEX_HEADER_NAME = 0;
    static final int INDEX_HEADER_VALUE = 1;

    final @Getter String name;
    final @Getter String value;

    public HttpHeader(String[] parts) {
        this.name = parts[INDEX_HEADER_NAME];
        this.value = parts[INDEX_HEADER_VALUE];
    }

    public static boolean isValid(String[] parts) {
        // An empty array is rejected without logging. Every other rejection is logged with the
        // parts rejoined by ":::".
        if (parts.length == 0) {
            return false;
        }

        if (parts.length != 2) {
            log.warn("Invalid header found, not in pair format <name>:::<value>, '{}'", String.join(":::", parts));
            return false;
        }

        if (parts[INDEX_HEADER_NAME].isEmpty()) {
            log.warn("Empty header name in '{}'", String.join(":::", parts));
            return false;
        }

        if (parts[INDEX_HEADER_VALUE].isEmpty()) {
            log.warn("Empty header value in '{}'", String.join(":::", parts));
            return false;
        }

        return true;
    }
}

package com.cytevik.aem.plugin.impl.util;

import java.util.Objects;
import java.util.function.Function;

/**
 * Helper class for string arguments sanitization
 * <p>
 * Methods:
 * - path(String path) - replaces line breaks and cariages in string with nothing
 * - crlf(String) - removes \r \n returns cleaned string
 * - cutNull(Object, Function) - returns null for a null value, otherwise applies the handler to it
 */
public class Sanitizer {

    /**
     * Sanitizes input string from \r and \n and returns null if input is null
     * @param path Input string
     * @return sanitized string
     */
    public static String path(String path) {
        // Null input returns null here instead of reaching crlf, which would throw on null.
        return cutNull(path, Sanitizer::crlf);
    }


    /**
     * Removes CR and LF from given path.
     *
     * @param path given path
     * @return sanitized path
     */
    public static String crlf(String path) {
        // Every CR and LF is removed wherever it appears, not only at the ends. For example,
        // "a\r\nb" becomes "ab".
        return path.replaceAll("\r","").replaceAll("\n","");
    }

    // Applies the handler only to non-null values; null passes through as null.
    public static <T> T cutNull(T value, Function<T,T> handler) {
        return  Objects.isNull(value)? null: handler.apply(value);
    }
}

/*
 * Keeps a request's key/value pairs in insertion order; adding an existing key replaces its value
 * but keeps its first position.
 */
package io.dcloud.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ordered key/value pairs of a request.
 */
public class KeyValueCollection {
    private final Map<String, String> pairs = new LinkedHashMap<String, String>();

    public void add(String key, String value) {
        pairs.put(key, value);
    }

    Map<String, String> pairs() {
        return pairs;
    }
}

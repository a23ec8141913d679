package org.prinevik.commons.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An in-memory cache that keeps its objects for the life of the application.
 */
public class LongTermCache {

    private final Map<String, Object> objects = new ConcurrentHashMap<>();

    public Object getObject(String key) {
        return objects.get(key);
    }

    public void putObject(String key, Object value) {
        objects.put(key, value);
    }
}

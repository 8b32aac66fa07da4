package com.netease.nimlib.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory caches of objects by key, one per registered class. put keeps a value in the cache
 * of its class when that class is registered; a null value is not kept.
 */
public class CacheManager {

    private static final CacheManager INSTANCE = new CacheManager();

    private final Map<Class<?>, Map<Object, Object>> caches = new ConcurrentHashMap<>();

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    public void register(Class<?> type) {
        // Registering twice keeps the existing cache and its entries.
        if (!caches.containsKey(type)) {
            caches.put(type, new ConcurrentHashMap<>());
        }
    }

    public Object get(Class<?> type, Object key) {
        Map<Object, Object> cache = caches.get(type);
        return cache == null ? null : cache.get(key);
    }

    public void put(Object key, Object value) {
        // The value's exact class picks the cache, so a value of a subclass of a registered class
        // is not kept.
        Map<Object, Object> cache = value == null ? null : caches.get(value.getClass());
        if (cache != null) {
            cache.put(key, value);
        }
    }
}

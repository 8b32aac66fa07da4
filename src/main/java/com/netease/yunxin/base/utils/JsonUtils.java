package com.netease.yunxin.base.utils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * JSON helpers.
 */
public final class JsonUtils {
    private JsonUtils() {
    }

    /**
     * Turns the object into a map; nested objects become maps, other values keep their types
     * (arrays stay JSONArray).
     */
    public static Map<String, Object> parserToMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        // The HashMap keeps no key order from the JSON object.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value instanceof JSONObject) {
                value = parserToMap((JSONObject) value);
            } else if (value == JSONObject.NULL) {
                // JSONObject.NULL becomes Java null, so the map can hold null values for keys that
                // are present.
                value = null;
            }
            map.put(key, value);
        }
        return map;
    }
}

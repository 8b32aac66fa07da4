/*
 * Wraps org.json access so parse, read and write failures never throw JSONException. Parsers and
 * getters return null, 0 or false when the text, key or index is missing or has the wrong type.
 * Putters drop the write on error, and toMap copies an object's entries as string values.
 */
package com.netease.nimlib.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json打包解包辅助工具.
 */
public class JsonUtils2 {

    /**
     * 解析jsonobject
     */
    public static final JSONObject parseObject(String s) {
        JSONObject result = null;
        try {
            // Invalid JSON gives null, so callers must check the result before using it.
            result = new JSONObject(s);
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * 解析jsonarray
     */
    public static final JSONArray parseArray(String s) {
        JSONArray result = null;
        try {
            result = new JSONArray(s);
        } catch (JSONException e) {
        }
        return result;
    }

    public static final String getString(JSONObject json, String name) {
        String value = null;
        try {
            // A missing key gives null. The json argument is not null-checked and only
            // JSONException is caught, so a null json throws NullPointerException.
            value = json.getString(name);
        } catch (JSONException e) {
        }
        return value;
    }

    public static final String getString(JSONArray json, int index) {
        String value = null;
        try {
            value = json.getString(index);
        } catch (JSONException e) {
        }
        return value;
    }

    public static final int getInt(JSONObject json, String name) {
        int value = 0;
        try {
            // A missing or non-numeric value gives 0, so a stored 0 and an absent key read the
            // same.
            value = json.getInt(name);
        } catch (JSONException e) {
        }
        return value;
    }

    public static final boolean getBoolean(JSONObject json, String name) {
        // Missing or non-boolean values give false.
        boolean value = false;
        try {
            value = json.getBoolean(name);
        } catch (JSONException e) {
        }
        return value;
    }

    public static final long getLong(JSONObject json, String name) {
        long value = 0;
        try {
            value = json.getLong(name);
        } catch (JSONException e) {
        }
        return value;
    }

    public static final long getLong(JSONArray json, int index) {
        long value = 0;
        try {
            value = json.getLong(index);
        } catch (JSONException e) {
        }
        return value;
    }

    public static final double getDouble(JSONObject json, String name) {
        double value = 0;
        try {
            value = json.getDouble(name);
        } catch (JSONException e) {
        }
        return value;
    }

    public static JSONArray getJsonArray(JSONArray json, int index) {
        // Unlike most getters here, this one accepts a null json, and optJSONArray returns null
        // for a missing index or a non-array element.
        return json == null ? null : json.optJSONArray(index);
    }

    public static final JSONArray getJsonArray(JSONObject json, String field) {
        JSONArray object;
        try {
            object = json.getJSONArray(field);
        } catch (JSONException e ) {
            object = null;
        }
        return object;
    }

    public static final JSONObject getJsonObject(JSONArray json, int index) {
        JSONObject object;
        try {
            // An index out of range or a non-object element gives null.
            object = json.getJSONObject(index);
        } catch (JSONException e) {
            object = null;
        }
        return object;
    }

    public static final JSONObject getJsonObject(JSONObject json, String field) {
        JSONObject object;
        try {
            object = json.getJSONObject(field);
        } catch (JSONException e) {
            object = null;
        }
        return object;
    }

    public static Object get(JSONObject json, String key) {
        // A null json or an absent key both give null.
        return json == null ? null : json.opt(key);
    }

    public static void addToArray(JSONArray array, Object value) {
        try {
            // Catches Exception rather than JSONException, so even a null array is ignored
            // silently.
            array.put(value);
        } catch (Exception e) {
        }
    }

    public static void put(JSONObject json, String key, Object value) {
        try {
            // The same broad catch applies: any failure, including a null json, is dropped
            // silently.
            json.put(key, value);
        } catch (Exception e) {
        }
    }

    public static final void putInt(JSONObject json, String key, int value) {
        try {
            // A JSONException is swallowed, leaving json unchanged.
            json.put(key, value);
        } catch (JSONException e) {
        }
    }

    public static final void putLong(JSONObject json, String key, long value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
        }
    }

    public static final void putString(JSONObject json, String key, String value) {
        try {
            // In org.json, putting a null value under an existing key removes that key.
            json.put(key, value);
        } catch (JSONException e) {
        }
    }

    public static final void putJsonArray(JSONObject json, String key, JSONArray value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
        }
    }

    public static final void putJsonObject(JSONObject json, String key, JSONObject value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
        }
    }

    public static final void putBoolean(JSONObject json, String key, boolean value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
        }
    }

    public static Map toMap(JSONObject json) {
        if (json == null) {
            return null;
        }

        Map ret = null;
        try {
            // The map is created before the loop, so if reading a value throws partway through,
            // the entries read so far are returned rather than null.
            ret = new HashMap();
            Iterator keysIt = json.keys();
            String key;
            String value;
            while (keysIt.hasNext()) {
                key = (String) keysIt.next();
                // Each value is read with getString, so the map holds only Strings.
                value = json.getString(key);
                ret.put(key, value);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return ret;
    }
}

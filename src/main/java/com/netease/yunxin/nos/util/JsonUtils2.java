/*
 * Wraps org.json calls so malformed or missing data gives null, 0 or nothing instead of an
 * exception.
 */
package com.netease.yunxin.nos.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers that give null or 0 instead of throwing.
 */
public final class JsonUtils2 {
    private JsonUtils2() {
    }

    public static JSONObject parseObject(String s) {
        try {
            return new JSONObject(s);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    public static JSONArray parseArray(String s) {
        try {
            return new JSONArray(s);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    public static String getString(JSONObject json, String name) {
        try {
            // json itself must not be null: only JSONException is caught, which covers a missing
            // key.
            return json.getString(name);
        } catch (JSONException e) {
            return null;
        }
    }

    public static int getInt(JSONObject json, String name) {
        try {
            // A missing key, or a value that cannot be read as a number, gives 0, which a caller
            // cannot tell from a real 0.
            return json.getInt(name);
        } catch (JSONException e) {
            return 0;
        }
    }

    public static long getLong(JSONObject json, String name) {
        try {
            return json.getLong(name);
        } catch (JSONException e) {
            return 0;
        }
    }

    public static void put(JSONObject json, String key, Object value) {
        try {
            // Any exception, such as JSONException for a NaN number, is dropped and json is left
            // as it was.
            json.put(key, value);
        } catch (Exception ignored) {
        }
    }
}

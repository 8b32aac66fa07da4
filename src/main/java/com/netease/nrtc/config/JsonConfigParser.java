/*
 * Reads a whole stream as text, parses it as one JSON object and keeps only its top-level
 * "default" and "extra" objects. Each one becomes a flat map of verified entries stored under the
 * same key in the result. When group names are set, only the sub-objects named by those groups are
 * flattened and merged, and a later group overwrites an earlier group's key. For example,
 * {"default":{"g1":{"a":1},"g2":{"a":2}}} with groups [g1, g2] gives default = {a=2}. Empty input
 * or invalid JSON gives an empty map.
 */
package com.netease.nrtc.config;

import android.text.TextUtils;

import com.netease.yunxin.base.trace.Trace;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * json配置解析器，设置了分组名时只解析这些分组下的配置项
 */
public class JsonConfigParser extends ConfigParser {
    /**
     * An empty list means non-group mode; setGroupNames keeps it free of duplicates and empty
     * names.
     */
    private final List groupNames = new ArrayList(0);

    public JsonConfigParser(ValueVerifier verifier) {
        super(verifier);
    }

    /**
     * A null object, as optJSONObject gives for an absent or non-object group, yields an empty
     * map, so that group adds nothing.
     */
    private Map parseObject(JSONObject object) {
        if (object == null) {
            return Collections.emptyMap();
        }

        Iterator iterator = object.keys();
        HashMap hashMap = new HashMap();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            // opt gives the raw JSON value (JSONObject, JSONArray, Boolean, Number, String or
            // JSONObject.NULL), which is not Java null, so a JSON null still reaches the verifier.
            Object result = object.opt(key);
            result = verify(key, result);
            if (result != null) {
                hashMap.put(key, result);
            } else {
                Trace.w("JsonParser", "verify fails, discard by key -> " + key);
            }
        }
        return hashMap;
    }

    @Override
    public Map parse(InputStream inputStream) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();

        // InputStreamReader decodes with the platform default charset.
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        while (true) {
            String s = in.readLine();
            if (s == null) {
                break;
            }
            // readLine strips line terminators, so the lines are joined with no separator between
            // them.
            stringBuilder.append(s);
        }
        in.close();

        if (stringBuilder.length() > 0) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(stringBuilder.toString());
            } catch (JSONException e) {
                Trace.e("JsonParser", "parse error: " + e.getMessage());
                return Collections.emptyMap();
            }

            Map resultMap = new HashMap();
            // In non-group mode nested objects are not flattened; a group object inside "default"
            // becomes a single JSONObject value passed to verify.
            boolean isGroupMode = true;
            if (groupNames.size() == 0) {
                isGroupMode = false;
            }
            JSONObject defaultObj = null;
            HashMap defaultMap = null;
            JSONObject extraObject = null;
            HashMap extraMap = null;

            // isNull is true for both an absent key and a JSON null; a value that is not an object
            // also makes optJSONObject return null, and then no "default" key is added.
            if (!jsonObject.isNull("default")) {
                defaultObj = jsonObject.optJSONObject("default");
                if (defaultObj != null) {
                    defaultMap = new HashMap();
                    if (isGroupMode) {
                        // Groups are merged in list order, so on a key clash the last group wins.
                        for (Iterator iterator = groupNames.iterator(); iterator.hasNext(); ) {
                            String key = (String) iterator.next();
                            Map hashMap = parseObject(defaultObj.optJSONObject(key));
                            defaultMap.putAll(hashMap);
                        }
                    } else {
                        Map hashMap = parseObject(defaultObj);
                        defaultMap.putAll(hashMap);
                    }
                    // The key is added even when every entry was discarded, so "default" can map
                    // to an empty map.
                    resultMap.put("default", defaultMap);
                }
            }
            // Same steps as for "default", applied to the top-level "extra" object.
            if (!jsonObject.isNull("extra")) {
                extraObject = jsonObject.optJSONObject("extra");
                if (extraObject != null) {
                    extraMap = new HashMap();
                    if (isGroupMode) {
                        for (Iterator iterator = groupNames.iterator(); iterator.hasNext(); ) {
                            String key = (String) iterator.next();
                            Map hashMap = parseObject(extraObject.optJSONObject(key));
                            extraMap.putAll(hashMap);
                        }
                    } else {
                        Map hashMap = parseObject(extraObject);
                        extraMap.putAll(hashMap);
                    }
                    resultMap.put("extra", extraMap);
                }
            }
            return resultMap;
        }

        // Input with no characters returns an immutable empty map, not a HashMap.
        return Collections.emptyMap();
    }

    @Override
    public Map parse(String configPath) throws IOException {
        // A missing file throws FileNotFoundException, which is an IOException and reaches the
        // caller.
        return parse(new FileInputStream(configPath));
    }

    /**
     * Clearing first means a null or empty list switches back to non-group mode. Names keep their
     * first-seen order; null and empty names are skipped, and any element that is not a String
     * throws ClassCastException.
     */
    public void setGroupNames(List groupNames) {
        this.groupNames.clear();
        if (groupNames != null && groupNames.size() > 0) {
            Iterator ite = groupNames.iterator();
            while (ite.hasNext()) {
                String name = (String) ite.next();
                if (!TextUtils.isEmpty(name) && !this.groupNames.contains(name)) {
                    this.groupNames.add(name);
                }
            }
        }
    }
}

/*
 * Loads an optional stream-encryption setting as a map holding nrtc_stream_enc_key and
 * nrtc_stream_enc_type. loadConfig returns null for a null context or for a package name that
 * lacks the required substring. Otherwise it tries SharedPreferences first and falls back to the
 * server.conf asset. Both sources go through parsePrivateConfig, so they share one JSON format.
 */
package com.netease.nimlib.avchat.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfigLoader {

    public ServerConfigLoader() {
    }

    public static HashMap loadConfig(Context context) {
        if (context == null) {
            return null;
        }

        String name = context.getPackageName();
        if (name == null || !name.contains("com.netease.nim")) {
            return null;
        }

        HashMap<String, Object> hashMap = loadPrivateConfig(context);
        if (hashMap != null) {
            return hashMap;
        }

        hashMap = loadAssetConfig(context);
        return hashMap;
    }

    /**
     * Yields null unless the key is a non-empty string. The type falls back to 0 when absent, so
     * any non-null result holds both entries.
     */
    private static HashMap parsePrivateConfig(String str) {
        try {
            HashMap<String, Object> hashMap = new HashMap<>();
            JSONObject jsonObject = new JSONObject(str);
            String encKey = jsonObject.optString("nrtc_stream_enc_key");
            if (TextUtils.isEmpty(encKey)) {
                return null;
            }

            hashMap.put("nrtc_stream_enc_key", encKey);
            hashMap.put("nrtc_stream_enc_type", jsonObject.optInt("nrtc_stream_enc_type", 0));
            return hashMap;
        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static HashMap loadPrivateConfig(Context context) {
        SharedPreferences sp = context.getSharedPreferences("nim_demo_private_config", 0);
        // Mode 0 is Context.MODE_PRIVATE. The enable switch defaults to false, so the stored JSON
        // is read only after that boolean has been set to true.
        if (sp == null || !sp.getBoolean("private_config_enable", false)) {
            return null;
        }

        // A missing string counts as absent config, like a string the JSON parse rejects.
        String json = sp.getString("private_config_json", null);
        if (json == null) {
            return null;
        }
        return parsePrivateConfig(json);
    }

    private static HashMap loadAssetConfig(Context context) {
        AssetManager assetManager = context.getAssets();
        BufferedReader br = null;
        StringBuffer sb = null;

        try {
            String[] files = assetManager.list("");
            // Only the asset root is listed, and a missing server.conf returns null before any
            // open is tried.
            if (files == null || !java.util.Arrays.asList(files).contains("server.conf")) {
                return null;
            }

            br = new BufferedReader(new InputStreamReader(assetManager.open("server.conf")));
            sb = new StringBuffer();

            String temp;
            while ((temp = br.readLine()) != null) {
                // readLine strips line breaks, so the lines are joined with no separator and
                // multi-line JSON still reaches the parser as one string.
                sb.append(temp);
            }
        } catch (IOException readError) {
            readError.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException closeError) {
                    ;
                }
            }

        }

        // If the read failed before sb was created, sb is null, TextUtils.isEmpty treats it as
        // empty, and the method returns null. A partial read is still handed to the parser.
        return TextUtils.isEmpty(sb) ? null : parsePrivateConfig(sb.toString());
    }
}

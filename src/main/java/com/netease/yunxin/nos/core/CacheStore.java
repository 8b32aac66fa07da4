package com.netease.yunxin.nos.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.yunxin.nos.sdk.NosFacade;

/**
 * Keeps, per file path, the context of an unfinished upload ("fc/" + path) and the token it was
 * started with ("bo/" + path), so a later upload of that file resumes.
 */
public class CacheStore {
    /**
     * The preferences file name; changing it loses every saved session.
     */
    private static final String PREFERENCES = "upload_sessions";

    public static SharedPreferences getPreferences() {
        // Needs the component set up first; each key is removed on its own, so context and token
        // can be cleared apart.
        return NosFacade.getNosComponent().getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void removeContext(String path) {
        getPreferences().edit().remove("fc/" + path).apply();
    }

    public static void removeToken(String path) {
        getPreferences().edit().remove("bo/" + path).apply();
    }
}

package com.netease.nimlib.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.nimlib.NimClientContext;
import com.netease.nimlib.util.StringUtil;

/**
 * This device's id at the IM server: made once, then kept in the app's preferences.
 */
public final class DeviceIdProvider {

    private static final String KEY = "device_id";

    /**
     * Synchronized so two first callers cannot store two different ids.
     */
    public static synchronized String getDeviceId() {
        SharedPreferences preferences = NimClientContext.getContext()
                .getSharedPreferences("nim_device", Context.MODE_PRIVATE);
        String id = preferences.getString(KEY, null);
        if (id == null) {
            id = StringUtil.randomId();
            // apply updates the in-memory preferences at once; the disk write follows in the
            // background.
            preferences.edit().putString(KEY, id).apply();
        }
        return id;
    }
}

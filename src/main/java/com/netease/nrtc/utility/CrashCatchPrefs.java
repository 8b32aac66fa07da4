package com.netease.nrtc.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps whether crash capture is on across runs (off until the compat config turns it on); NrtcReport
 * reads it when the engine starts.
 */
public final class CrashCatchPrefs {
    private static final String PREFS = "nrtc_crash_catch";
    private static final String KEY_ENABLED = "enabled";

    private CrashCatchPrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isCrashCatchEnabled(Context context) {
        // A null context reads as off, matching the default of false.
        return context != null && prefs(context).getBoolean(KEY_ENABLED, false);
    }

    public static void setCrashCatchEnabled(Context context, boolean enabled) {
        if (context != null) {
            // apply writes to disk in the background, but reads in this process see the new value
            // at once. A null context makes this a no-op.
            prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
        }
    }
}

package com.netease.nrtc.utility;

import android.os.Build;

/**
 * Describes the operating system the app runs on.
 */
public final class SystemInfo {
    private SystemInfo() {
    }

    /**
     * For example "Android 14 (API 34) Pixel 8, build UQ1A".
     */
    public static String getOsInfo() {
        // Build fields are constants of the process, so this string never changes during a run.
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ") "
                + Build.MODEL + ", build " + Build.DISPLAY;
    }
}

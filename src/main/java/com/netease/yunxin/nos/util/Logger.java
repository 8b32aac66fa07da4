package com.netease.yunxin.nos.util;

import android.util.Log;

import com.netease.yunxin.nos.sdk.NosComponent;

/**
 * The upload library's log: to the component's log callback when one is set, else to Android's
 * log.
 */
public final class Logger {
    public static NosComponent.LogCallback logCallback;

    private Logger() {
    }

    public static void info(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void error(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    private static void log(int level, String tag, String msg) {
        // Read once into a local so the check and the call see the same callback.
        NosComponent.LogCallback callback = logCallback;
        if (callback != null) {
            callback.log(level, tag, msg);
        } else {
            // The level is passed as given, so INFO and ERROR map straight to Android log
            // priorities.
            Log.println(level, tag, msg);
        }
    }
}

/*
 * Quits the message loop behind a handler or looper, ignoring null; the platform version picks
 * quitSafely or quit.
 */
package com.netease.yunxin.base.utils;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Stops loopers, letting messages already due run where the platform allows.
 */
public final class LooperUtils {
    private LooperUtils() {
    }

    public static void quitSafely(Handler handler) {
        if (handler != null) {
            quitSafely(handler.getLooper());
        }
    }

    public static void quitSafely(Looper looper) {
        if (looper == null) {
            return;
        }
        // Looper.quitSafely exists from API 18; below it, quit also drops messages still pending.
        if (Build.VERSION.SDK_INT >= 18) {
            looper.quitSafely();
        } else {
            looper.quit();
        }
    }
}

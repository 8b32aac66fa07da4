package com.netease.nrtc.utility;

import android.os.SystemClock;

/**
 * Milliseconds since boot, for measuring intervals.
 */
public final class ElapsedTimeUtil {
    private ElapsedTimeUtil() {
    }

    /**
     * Wraps after about 24 days; differences of values near each other stay right.
     */
    public static int getElapsedMillis() {
        // Subtracting two wrapped values still gives the interval. For example, 2147483000
        // followed 1000 ms later by -2147483296 gives a difference of 1000 in int arithmetic.
        return (int) SystemClock.elapsedRealtime();
    }
}

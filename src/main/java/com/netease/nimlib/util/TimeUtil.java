package com.netease.nimlib.util;

/**
 * The SDK's wall clock, in milliseconds; the three names are one clock.
 */
public final class TimeUtil {

    /**
     * Wall-clock time, which can jump when the device clock is changed.
     */
    public static long now() {
        return System.currentTimeMillis();
    }

    public static long currentTimeMillis() {
        return now();
    }

    public static long currentTime() {
        return now();
    }
}

package com.netease.nrtc.utility;

import android.os.Build;

import com.netease.yunxin.base.trace.Trace;

import java.util.Collection;

/**
 * Small checks the engine runs on its inputs, and the one-line environment log written at start.
 */
public final class SdkEnvironmentLogger {
    private SdkEnvironmentLogger() {
    }

    public static boolean isNullOrEmpty(Collection collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isHttpUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * Video stream types run from 0 (high resolution) to 2 (low resolution); anything else is
     * rejected.
     */
    public static boolean isInvalidType(int videoType) {
        // The valid range is 0 to 2 inclusive.
        return videoType < 0 || videoType > 2;
    }

    /**
     * Same range check as isInvalidType, used where a subscribe or publish state is checked.
     */
    public static boolean isActiveState(int videoType) {
        return isInvalidType(videoType);
    }

    public static void logEnvironment() {
        // SUPPORTED_ABIS exists from API 21, and index 0 is the preferred ABI.
        Trace.i("Environment", "device: " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.BOARD
                + "), " + SystemInfo.getOsInfo() + ", abi: " + Build.SUPPORTED_ABIS[0]
                + ", cores: " + Runtime.getRuntime().availableProcessors());
    }
}

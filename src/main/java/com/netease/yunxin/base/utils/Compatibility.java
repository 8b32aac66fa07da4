/*
 * Reports whether the device runs at least a given Android API level, with each method comparing
 * Build.VERSION.SDK_INT to one fixed number, and guesses whether the code runs on an emulator.
 */
package com.netease.yunxin.base.utils;

import android.os.Build;

/**
 * Android version and device checks.
 */
public final class Compatibility {
    private Compatibility() {
    }

    public static boolean runningOnJellyBeanOrHigher() {
        // 16 is Jelly Bean's API level. Each check passes on its level and every later one, so a
        // device on 28 passes every version check here.
        return Build.VERSION.SDK_INT >= 16;
    }

    public static boolean runningOnJellyBeanMR1OrHigher() {
        return Build.VERSION.SDK_INT >= 17;
    }

    public static boolean runningOnJellyBeanMR2OrHigher() {
        return Build.VERSION.SDK_INT >= 18;
    }

    public static boolean runningOnKitkatOrHigher() {
        return Build.VERSION.SDK_INT >= 19;
    }

    public static boolean runningOnLollipopOrHigher() {
        return Build.VERSION.SDK_INT >= 21;
    }

    public static boolean runningOnMarshmallowOrHigher() {
        return Build.VERSION.SDK_INT >= 23;
    }

    public static boolean runningOnNougatOrHigher() {
        return Build.VERSION.SDK_INT >= 24;
    }

    public static boolean runningOnOreoOrHigher() {
        return Build.VERSION.SDK_INT >= 26;
    }

    public static boolean runningOnPieOrHigher() {
        return Build.VERSION.SDK_INT >= 28;
    }

    /**
     * Guesses from the build fields that emulator images set.
     */
    public static boolean runningOnEmulator() {
        // A single match is enough, so a real device whose build fields happen to contain one of
        // these strings is also reported as an emulator.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.contains("sdk");
    }
}

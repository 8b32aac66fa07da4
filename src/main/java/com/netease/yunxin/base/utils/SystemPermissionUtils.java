/*
 * Asks the package manager whether this app holds given permissions, singly or as the fixed call
 * set; every permission check goes through has, so a null context reads as not granted.
 */
package com.netease.yunxin.base.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the permissions and features that audio and video calls need.
 */
public final class SystemPermissionUtils {
    /**
     * checkPermission walks this set in order, and its result keeps that order.
     */
    private static final String[] CALL_PERMISSIONS = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.WAKE_LOCK,
    };

    private SystemPermissionUtils() {
    }

    /**
     * Returns the call permissions that the app has not been granted.
     */
    public static List<String> checkPermission(Context context) {
        // A fresh list each call; empty when all six are granted, and all six when the context is
        // null.
        List<String> missing = new ArrayList<>();
        for (String permission : CALL_PERMISSIONS) {
            if (!has(context, permission)) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public static boolean checkWriteExternalStoragePermission(Context context) {
        return has(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean checkWakeLockPermission(Context context) {
        return has(context, Manifest.permission.WAKE_LOCK);
    }

    public static boolean checkCameraPermission(Context context) {
        return has(context, Manifest.permission.CAMERA);
    }

    public static boolean checkAudioPermission(Context context) {
        return has(context, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean hasAudioOutputFeature(Context context) {
        // Needs a non-null context: unlike has, there is no null test here.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT);
    }

    private static boolean has(Context context, String permission) {
        // The null test comes first so a null context gives false without touching it; granted
        // means exactly PERMISSION_GRANTED for this app's package name.
        return context != null && context.getPackageManager().checkPermission(permission, context.getPackageName())
                == PackageManager.PERMISSION_GRANTED;
    }
}

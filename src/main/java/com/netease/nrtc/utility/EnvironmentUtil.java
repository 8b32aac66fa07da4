package com.netease.nrtc.utility;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.SystemPermissionUtils;

import java.io.File;
import java.util.List;

/**
 * Facts about the build, the host app and the device that the engine logs or switches on.
 */
public final class EnvironmentUtil {
    private static final String TAG = "EnvironmentUtil";

    private EnvironmentUtil() {
    }

    /**
     * True for the SDK's own development builds, which carry the profiling and debug hooks.
     */
    public static boolean isDevBuild() {
        // The comparison is exact and case-sensitive, on the build type reported by IRtcEngine.
        return "dev".equals(IRtcEngine.buildType());
    }

    public static boolean isDebuggable(Context context) {
        return context != null && context.getApplicationInfo() != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * True when the host app is one of the SDK's own apps (package under com.netease.nim or
     * com.netease.nrtc).
     */
    public static boolean isNimOrNrtcPackage(Context context) {
        if (context == null) {
            return false;
        }
        String pkg = context.getPackageName();
        // This is a prefix match, so every package whose name starts with either string counts.
        return pkg != null && (pkg.startsWith("com.netease.nim") || pkg.startsWith("com.netease.nrtc"));
    }

    public static boolean isRooted() {
        // Any of these files existing counts as rooted. Failing that, a build signed with
        // test-keys counts too.
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    /**
     * Battery level in percent from the sticky battery broadcast, for example "85%"; "unknown"
     * before the engine has a context.
     */
    public static String getBatteryLevel() {
        Context context = EngineConfig2.appContext;
        if (context == null) {
            return "unknown";
        }
        // With a null receiver this only reads the sticky broadcast; nothing is registered, so
        // nothing needs unregistering.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) {
            return "unknown";
        }
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // A level of 17 on a scale of 20 gives "85%". Integer division truncates, and scale <= 0
        // would divide by zero, so it reads as unknown.
        return level < 0 || scale <= 0 ? "unknown" : (level * 100 / scale) + "%";
    }

    /**
     * The default log directory: external files "log" when writable, else the private "log" dir.
     */
    public static String getLogDir(Context context) {
        // context must be non-null. getExternalFilesDir returns null when external storage is not
        // available.
        File dir = context.getExternalFilesDir("log");
        if (dir == null || !SystemPermissionUtils.checkWriteExternalStoragePermission(context)) {
            // getDir creates the private directory if it does not exist yet.
            dir = context.getDir("log", Context.MODE_PRIVATE);
        }
        return dir.getAbsolutePath();
    }

    public static void logMissingPermissions(Context context) {
        List<String> missing = SystemPermissionUtils.checkPermission(context);
        // A null list is treated like an empty one, and nothing is logged.
        if (missing != null && !missing.isEmpty()) {
            Trace.w(TAG, "missing permissions: " + missing);
        }
    }

    /**
     * Logs whether the app is exempt from battery optimisation, which affects background calls.
     */
    public static void checkBatteryWhitelist(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isIgnoringBatteryOptimizations exists only from API 23 (M); below that nothing is
        // logged.
        if (pm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Trace.i(TAG, "battery optimisation ignored: " + pm.isIgnoringBatteryOptimizations(context.getPackageName()));
        }
    }
}

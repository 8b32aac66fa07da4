/*
 * Reference-counted, process-wide uncaught-exception handler. The first install creates the single
 * instance, which takes over from the previous default handler and reports crash logs left by
 * earlier runs. When release brings the count back to zero, the previous handler is restored. On a
 * crash, only traces that mention the SDK package are reported, and the crash is then passed on to
 * the previous handler.
 */
package com.netease.nrtc.report.crash;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.netease.nrtc.NrtcReport;
import com.netease.yunxin.base.trace.Trace;

import java.io.File;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.List;

public final class CrashHandler implements UncaughtExceptionHandler {
    /**
     * Number of install calls not yet matched by a release.
     */
    private static int refCount;
    private static CrashHandler instance;

    private Context context;
    private String crashDir;
    private String logDir;
    private String packagePrefix = "com.netease.nrtc";

    /**
     * The handler that was the default before this one; crashes are forwarded to it, and it is put
     * back on the final release.
     */
    private UncaughtExceptionHandler defaultHandler;

    /**
     * Creating the instance registers it as the default handler as a side effect.
     */
    private CrashHandler() {
        Trace.i("CrashHandler", "CrashHandler create");
        //获取系统默认的UncaughtException处理器
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        //设置该CrashHandler为程序的默认处理器

        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * For example, after two installs the first release drops the count to 1 and returns; the
     * second brings it to 0 and restores the handler. Extra releases are clamped at 0.
     */
    public static synchronized void release() {
        if (--refCount <= 0) {
            refCount = 0;
        } else {
            return;
        }
        if (instance == null) return;

        //还原系统默认的UncaughtException处理器
        if (instance.defaultHandler != null) {
            Thread.setDefaultUncaughtExceptionHandler(instance.defaultHandler);
        }
        instance = null;

        Trace.i("CrashHandler", "CrashHandler dispose");
    }

    /**
     * Only a call made while no instance exists creates one. Later calls just increase the count,
     * and their context and logDir are ignored.
     */
    public static synchronized void install(Context context, String logDir) {
        ++refCount;
        if (instance != null) return;
        instance = new CrashHandler();
        instance.initialize(context, logDir);
    }

    private String getCrashDir() {
        // Prefers the app-specific external directory, and falls back to a private internal one
        // when that directory is unavailable or write permission is denied (-1 is
        // PackageManager.PERMISSION_DENIED).
        File dir = context.getExternalFilesDir("nrtc_crash");
        if (dir == null || -1 == context.getPackageManager().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE",
                context.getPackageName())) {
            dir = context.getDir("nrtc_crash", Context.MODE_PRIVATE);
        }

        // The result of mkdirs is not checked, so the path is returned even if the directory could
        // not be created.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * crashDir must be set before reportPreviousCrashes runs, because that method reads it.
     */
    private void initialize(Context context, String logDir) {
        this.context = context;
        this.logDir = logDir;
        this.crashDir = getCrashDir();

        reportPreviousCrashes();
    }

    /**
     * Collects every file carrying the crash-log suffix, takes each id from the name prefix, and
     * sends all of them in a single event.
     */
    private void reportPreviousCrashes() {
        if (TextUtils.isEmpty(logDir) || TextUtils.isEmpty(crashDir)) {
            return;
        }
        File dir = new File(crashDir);
        File[] fileInDirs = dir.listFiles();
        if (fileInDirs == null || fileInDirs.length == 0) return;
        List<String> files = new ArrayList<>();
        for (File file : fileInDirs) {
            if (!file.isDirectory() && file.getName().contains("_v3201_crash.log")) {
                files.add(file.getAbsolutePath());
            }
        }
        if (files.isEmpty()) return;
        List<String> ids = new ArrayList<>(files.size());
        List<String> paths = new ArrayList<>(files.size());

        for (String path : files) {
            File file = new File(path);
            String name = file.getName();
            if (TextUtils.isEmpty(name)) continue;
            // For example, a file named "abc_v3201_crash.log" gives the id "abc", the same id that
            // writeCrashLog used to build that name.
            int index = name.lastIndexOf("_v3201_crash.log");
            if (index < 0) continue;
            paths.add(file.getAbsolutePath());
            ids.add(name.substring(0, index));
        }

        // logDir is passed as originPath, so it is reported alongside the logs but never deleted
        // by the event.
        NrtcReport.addEvent(CrashFileEvent.createFromFiles(logDir, crashDir, ids, paths));
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
        try {
            // Only crashes whose stack trace mentions the SDK package are reported
            String stackTrace = Log.getStackTraceString(ex);
            if (stackTrace.contains(packagePrefix)) {
                NrtcReport.addEvent(CrashFileEvent.create(logDir, crashDir, ex));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Trace.e("CrashHandler", "exception : " + Log.getStackTraceString(ex));
        }
        // Forwarding to the previous handler lets the app's own handler or the platform default
        // still deal with the crash.
        if (this.defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
        Trace.e("CrashHandler", "uncaught exception : " + Log.getStackTraceString(ex));
    }
}

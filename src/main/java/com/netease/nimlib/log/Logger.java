package com.netease.nimlib.log;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log under the tag "NIM" unless a tag is given. Lines below
 * the configured priority are dropped, unless debugging is switched on by {@link #configure}.
 */
public final class Logger {

    private static final String TAG = "NIM";

    /**
     * Default INFO, so debug lines are dropped until configure lowers it.
     */
    private static int minPriority = Log.INFO;

    private static String logDirectory;

    private Logger() {
    }

    /**
     * @param enable    every line on, or only those of {@code level} and above
     * @param directory where log files belong (kept for the log switch; lines go to android.util.Log)
     * @param level     the lowest android.util.Log priority written while debugging is off
     * @param flag      the SDK flag that the switch passes on
     */
    public static void configure(boolean enable, String directory, int level, boolean flag) {
        // Only info and debug lines are filtered; warn, error and exception lines are always
        // written.
        minPriority = enable ? Log.VERBOSE : level;
        logDirectory = directory;
        info("log " + (enable ? "on" : "off") + ", dir=" + logDirectory + ", flag=" + flag);
    }

    public static void info(String msg) {
        info(TAG, msg);
    }

    public static void info(String tag, String msg) {
        // Example: with level Log.WARN (5), info lines (4) are dropped; with enable on, nothing is
        // dropped.
        if (minPriority <= Log.INFO) {
            Log.i(tag, msg);
        }
    }

    public static void error(String msg) {
        error(TAG, msg);
    }

    public static void error(String tag, String msg) {
        // Not filtered by priority.
        Log.e(tag, msg);
    }

    public static void warn(String msg) {
        warn(TAG, msg);
    }

    public static void warn(String tag, String msg) {
        // Not filtered by priority.
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable e) {
        Log.w(tag, msg, e);
    }

    public static void debug(String msg) {
        debug(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        if (minPriority <= Log.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    /**
     * Same filter as debug; the throwable's stack goes with the line.
     */
    public static void d(String tag, String msg, Throwable e) {
        if (minPriority <= Log.DEBUG) {
            Log.d(tag, msg, e);
        }
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    /**
     * Always written, under the "NIM" tag with the stack trace.
     */
    public static void exception(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }

    public static void log(String msg) {
        info(msg);
    }

    public static void dbInfo(String msg) {
        info("db", msg);
    }

    public static void logInit(String msg) {
        info("init", msg);
    }

    public static void logMode(String msg) {
        info("mode", msg);
    }

    public static void logReport(String msg) {
        info("report", msg);
    }

    public static void logReportWarn(String msg) {
        warn("report", msg);
    }
}

package com.netease.yunxin.base.trace;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The media engine's log. Each line goes to Android's log and, once a trace file is set, to that
 * file too. Lines whose level (an android.util.Log priority) is below the trace filter are
 * dropped. The "native" methods keep the names the engine calls; they are plain Java.
 */
public final class Trace {
    /**
     * A file that grows past this starts over, unless it was set as a vip trace.
     */
    private static final long MAX_FILE_SIZE = 8 * 1024 * 1024;

    private static final Object LOCK = new Object();

    /**
     * SimpleDateFormat is not thread safe; it is only used under LOCK.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * The count of CreateTrace calls not yet returned.
     */
    private static int users;

    /**
     * 0 lets every line through, since Log priorities start at 2 (VERBOSE).
     */
    private static int filter;

    private static File file;

    private static Writer writer;

    private static boolean vip;

    private Trace() {
    }

    /**
     * Each part of the engine takes the trace at start and returns it when done; the file is
     * closed when the last one returns it.
     */
    public static void CreateTrace() {
        synchronized (LOCK) {
            users++;
        }
    }

    public static void ReturnTrace() {
        synchronized (LOCK) {
            // Extra returns leave the count at zero instead of making it negative.
            if (users > 0 && --users == 0) {
                closeFile();
            }
        }
    }

    /**
     * Starts writing to the file at path, after what it holds when append is set, else emptied.
     */
    public static void nativeSetTraceFile(String path, boolean append, boolean vipTrace) {
        synchronized (LOCK) {
            // Any earlier file is closed first, so only one writer is open at a time.
            closeFile();
            file = new File(path);
            vip = vipTrace;
            openFile(append);
        }
    }

    /**
     * Sets the lowest level that is logged, e.g. Log.WARN keeps warnings and errors only.
     */
    public static void nativeSetTraceFilter(int level) {
        synchronized (LOCK) {
            filter = level;
        }
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void d(String tag, long id, String msg) {
        log(Log.DEBUG, tag, "[" + id + "] " + msg);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void i(String tag, long id, String msg) {
        log(Log.INFO, tag, "[" + id + "] " + msg);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg);
    }

    public static void w(String tag, long id, String msg) {
        log(Log.WARN, tag, "[" + id + "] " + msg);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    public static void e(String tag, long id, String msg) {
        log(Log.ERROR, tag, "[" + id + "] " + msg);
    }

    private static void log(int level, String tag, String msg) {
        synchronized (LOCK) {
            // Checked before Log.println, so the filter applies to logcat as well as to the file.
            if (level < filter) {
                return;
            }
            // String.valueOf turns a null message into "null".
            Log.println(level, tag, String.valueOf(msg));
            if (writer == null) {
                return;
            }
            try {
                // The size is checked before each write; a non-vip file over 8 MiB (8,388,608
                // bytes) is emptied and written from the start.
                if (!vip && file.length() > MAX_FILE_SIZE) {
                    closeFile();
                    openFile(false);
                    // Reopening can fail, and the line has then reached logcat only.
                    if (writer == null) {
                        return;
                    }
                }
                // The level indexes the string: Log.INFO (4) gives 'I' and Log.ERROR (6) gives
                // 'E'.
                writer.write(TIME_FORMAT.format(new Date()) + " " + "??VDIWEA".charAt(level) + "/" + tag + ": " + msg + "\n");
                // Flushed after each line, so the file is current at any moment.
                writer.flush();
            } catch (IOException e) {
                // A write error is reported to logcat only; the writer stays set, so the next line
                // tries again.
                Log.e("Trace", "trace file write failed: " + e);
            }
        }
    }

    private static void openFile(boolean append) {
        try {
            writer = new FileWriter(file, append);
        } catch (IOException e) {
            // A null writer means later lines go to logcat only.
            writer = null;
            Log.e("Trace", "cannot open trace file " + file + ": " + e);
        }
    }

    private static void closeFile() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
            }
            writer = null;
        }
    }
}

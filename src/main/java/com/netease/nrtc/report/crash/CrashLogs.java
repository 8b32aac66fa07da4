/*
 * Static helpers for crash logs. stackTraceOf turns a throwable and its causes into text, and
 * computeCrashId hashes that text with MD5 after removing parenthesised parts. writeCrashLog saves
 * the trace under "<id>_v3201_crash.log", after a header with build and device details, which is
 * the name CrashHandler looks for on the next start.
 */
package com.netease.nrtc.report.crash;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.netease.nrtc.utility.EnvironmentUtil;
import com.netease.nrtc.utility.StorageStats;
import com.netease.yunxin.base.crypto.MD5;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

class CrashLogs {
    // Saves the crash report to a log file
    public static File writeCrashLog(String cacheDir, String reportText, String crashId) {
        // Only write when external storage is mounted
        boolean writePerm = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (!writePerm) return null;

        // The timestamp records when the log is written, not when the crash was thrown.
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        File file = null;
        BufferedWriter writer = null;
        try {
            file = new File(
                    cacheDir + (cacheDir.endsWith("/") ? "" : '/') + crashId + "_v3201_crash.log");
            File parent = file.getParentFile();

            if (!parent.exists()) {
                parent.mkdirs();
            }
            // Deleting any existing file means it holds a single report, even though the writer is
            // opened in append mode.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            writer = new BufferedWriter(new FileWriter(file, true));
            writer.append(buildReportText(timeStamp, reportText));
            writer.flush();
        } catch (Exception e1) {
            e1.printStackTrace();
            // Any failure returns null, so the caller records no path for this crash.
            file = null;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }

    // Hashes the stack trace with all parenthesised parts removed
    static String computeCrashId(String stackTrace) {
        if (TextUtils.isEmpty(stackTrace)) return null;
        // For example, "at a.B.c(B.java:10)" becomes "at a.B.c", so traces that differ only in
        // file and line details get the same id.
        stackTrace = stackTrace.replaceAll("\\([^\\(]*\\)", "");
        return MD5.md5(stackTrace);
    }

    private static String buildReportText(String timeStamp, String stackTrace) {
        // LinkedHashMap keeps insertion order, so the header lines come out in the order listed;
        // each key already ends with " : ".
        Map<String, String> map = new LinkedHashMap<>();
        map.put("buildBranch : ", "HEAD");
        map.put("buildHost : ", "builder@buildhost.example");
        map.put("buildRevision : ", "cb9d9be");
        map.put("system : ", Build.DISPLAY);
        map.put("battery : ", EnvironmentUtil.getBatteryLevel());
        map.put("rooted : ", EnvironmentUtil.isRooted() ? "yes" : "no");
        map.put("ram : ", StorageStats.getRamInfo());
        map.put("disk : ", StorageStats.getDiskInfo());
        map.put("time : ", timeStamp);

        Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
        StringBuilder builder = new StringBuilder();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            if (entry == null) continue;
            builder.append(entry.getKey()).append(entry.getValue()).append(System.getProperty("line.separator"));
        }
        // Adds a blank line before the trace and three line separators after it.
        builder.append(System.getProperty("line.separator")).append(stackTrace).
                append(System.getProperty("line.separator")).
                append(System.getProperty("line.separator")).
                append(System.getProperty("line.separator"));
        return builder.toString();
    }

    /**
     * Prints the throwable and then prints each cause again in turn, from the outermost to the
     * innermost.
     */
    static String stackTraceOf(Throwable throwable) {
        Writer info = null;
        PrintWriter printWriter = null;
        String result = "";
        try {
            info = new StringWriter();
            printWriter = new PrintWriter(info);
            throwable.printStackTrace(printWriter);
            Throwable cause = throwable;
            while (cause.getCause() != null) {
                cause = cause.getCause();
                cause.printStackTrace(printWriter);
            }
            result = info.toString();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (info != null) {
                    info.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (printWriter != null) {
                printWriter.close();
            }
        }
        // On failure the result stays empty, and computeCrashId then returns null, so recordCrash
        // stores nothing.
        return result;
    }
}

/*
 * Each watch call queues one upload task on the shared upload thread's handler, and release
 * withdraws the tasks that have not started yet. An upload task collects the regular files in
 * logDir, leaving out earlier .zip archives. It packs them into one archive named after the
 * channel and user, then passes the archive and the info's token to NrtcReport.uploadFile. The
 * callback deletes the archive on success, failure or cancel. If no files are found or zipping
 * throws, the task logs the reason and stops before any upload.
 */
package com.netease.nrtc.utility.log;

import android.os.Handler;
import android.os.SystemClock;

import com.netease.nrtc.NrtcReport;
import com.netease.nrtc.engine.impl.LogTraceInfo;
import com.netease.nrtc.utility.SharedHandlerThread;
import com.netease.nrtc.utility.ZipUtils;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.nos.sdk.UploadCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the engine's log files when the server asks for them: a join config that carries a
 * valid log trace (channel and upload token) has the files of the log folder zipped and uploaded
 * with that token, on the shared upload thread.
 */
public class TraceLogger {
    private static final String TAG = "TraceLogger";

    private final String logDir;
    private final Handler handler = SharedHandlerThread.getUploadThread().getHandler();
    /**
     * This object tags each posted task, so release removes only this logger's tasks from a
     * handler other code shares.
     */
    private final Object token = new Object();

    private TraceLogger(String logDir) {
        this.logDir = logDir;
    }

    public static TraceLogger create(String logDir) {
        return new TraceLogger(logDir);
    }

    public void watch(LogTraceInfo info) {
        // Posting at the current uptime runs the task as soon as the thread is free, as post
        // would, and also attaches the token that release looks for.
        handler.postAtTime(() -> upload(info), token, SystemClock.uptimeMillis());
    }

    /**
     * Drops the uploads not yet started.
     */
    public void release() {
        // A task that is already running is not interrupted; only tasks still queued are removed.
        handler.removeCallbacksAndMessages(token);
    }

    private void upload(LogTraceInfo info) {
        // listFiles returns null when the folder is missing or unreadable, which the null check
        // below covers; the filter leaves subfolders out.
        File[] files = new File(logDir).listFiles(File::isFile);
        List<String> paths = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                // Skipping .zip keeps archives from earlier uploads, including one with this same
                // name, out of the new archive.
                if (!file.getName().endsWith(".zip")) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
        if (paths.isEmpty()) {
            Trace.w(TAG, "no log file to upload");
            return;
        }
        // For example, channel 123 and user 45 give log_123_45.zip inside the log folder, so
        // repeated uploads for the same pair reuse one name.
        File zip = new File(logDir, "log_" + info.getChannelId() + "_" + info.getUserId() + ".zip");
        try {
            ZipUtils.zipFiles(paths, zip.getAbsolutePath());
        } catch (Exception e) {
            Trace.e(TAG, "zip log files failed: " + e.getMessage());
            return;
        }
        // Deleting the archive in the onCanceled, onFailure and onSuccess callbacks keeps zips
        // from piling up in the log folder; onProgress does nothing.
        NrtcReport.uploadFile(zip.getAbsolutePath(), info, info.getTokenInfo(), new UploadCallback() {
            @Override
            public void onCanceled(Object obj) {
                zip.delete();
            }

            @Override
            public void onFailure(Object obj, int code, String message) {
                Trace.e(TAG, "log upload failed: " + code + " " + message);
                zip.delete();
            }

            @Override
            public void onProgress(Object obj, long current, long total) {
            }

            @Override
            public void onSuccess(Object obj, String objectName) {
                Trace.i(TAG, "log uploaded: " + objectName);
                zip.delete();
            }
        });
    }
}

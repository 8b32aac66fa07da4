/*
 * Tracks the app's PSS and the system's available memory in megabytes. sample() posts
 * AppMemoryTask and AvailableMemoryTask to the misc handler, and those tasks write the volatile
 * fields that the getters return. Every 30th value of the shared counter also logs both figures in
 * kilobytes.
 */
package com.netease.nrtc.monitor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Process;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.utility.SharedHandlerThread;
import com.netease.yunxin.base.trace.Trace;

import java.lang.ref.SoftReference;
import java.util.Locale;

/**
 * 内存情况监控
 */
public class MemoryMonitor {
    volatile long appMemoryMb = 0; // app占用内存,mb
    volatile long availableMemoryMb = 0; // 系统可用内存,mb

    /**
     * The ActivityManager is cached softly and fetched again from the context when it has been
     * cleared.
     */
    private SoftReference activityManagerRef;
    ActivityManager.MemoryInfo memoryInfo;
    int[] pids;
    private int pollCount;
    private final Handler handler;

    MemoryMonitor() {
        activityManagerRef = new SoftReference(null);
        memoryInfo = new ActivityManager.MemoryInfo();
        // Only this process's pid is queried.
        pids = new int[]{Process.myPid()};
        pollCount = 0;
        handler = SharedHandlerThread.getMiscThread().getHandler();
    }

    private void updateAppMemory(Context context) {
        // The update is asynchronous, so values read right after sample() can still come from an
        // earlier run.
        handler.post(new AppMemoryTask(this, context));
    }

    private void updateAvailableMemory(Context context) {
        handler.post(new AvailableMemoryTask(this, context));
    }

    final ActivityManager getActivityManager(Context context) {
        ActivityManager manager = (ActivityManager) this.activityManagerRef.get();
        if (manager == null) {
            manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManagerRef = new SoftReference(manager);
        }

        return manager;
    }

    public void sample() {
        this.updateAppMemory(EngineConfig2.appContext);
        this.updateAvailableMemory(EngineConfig2.appContext);

        // Logs when the counter is a multiple of 30, including 0.
        if (MonitorCounter.sampleCount % 30 == 0) {
            Trace.i("MemoryMonitor",
                    String.format(Locale.US, "memory monitor stats [app memory use: %s kb, total memory available: %s kb]", appMemoryMb << 10, availableMemoryMb << 10));
        }
    }

    public long getAppMemoryMb() {
        return appMemoryMb;
    }

    /**
     * @return 系统可用内存,单位mb
     */
    public long getAvailableMemoryMb() {
        return availableMemoryMb;
    }
}

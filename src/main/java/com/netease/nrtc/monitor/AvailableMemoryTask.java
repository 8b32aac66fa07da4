/*
 * Runnable posted by MemoryMonitor that stores the system's available memory, in megabytes, into
 * monitor.availableMemoryMb.
 */
package com.netease.nrtc.monitor;

import android.app.ActivityManager;
import android.content.Context;

class AvailableMemoryTask implements Runnable {

    final MemoryMonitor monitor;
    final Context context;

    AvailableMemoryTask(MemoryMonitor monitor, Context context) {
        this.monitor = monitor;
        this.context = context;
    }

    @Override
    public void run() {
        ActivityManager activityManager = this.monitor.getActivityManager(context);


        // Fills the monitor's single shared MemoryInfo object, which is reused on every run.
        activityManager.getMemoryInfo(monitor.memoryInfo);
        long availableMem = monitor.memoryInfo.availMem;
        // availMem is in bytes: 3221225472 / 1024 / 1024 = 3072 MB.
        monitor.availableMemoryMb = availableMem / 1024 / 1024;

    }
}

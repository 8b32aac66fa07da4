/*
 * Runnable posted by MemoryMonitor that reads the total PSS for monitor.pids and stores it in
 * monitor.appMemoryMb, or 0 when no info comes back.
 */
package com.netease.nrtc.monitor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

class AppMemoryTask implements Runnable {

    final Context context;
    final MemoryMonitor monitor;

    AppMemoryTask(MemoryMonitor monitor, Context context) {
        this.monitor = monitor;
        this.context = context;
    }

    @Override
    public void run() {
        ActivityManager activityManager = monitor.getActivityManager(context);
        Debug.MemoryInfo[] memoryInfos = activityManager
                .getProcessMemoryInfo(monitor.pids);
        if (memoryInfos != null && memoryInfos.length > 0) {
            // Only the first entry is used. Total PSS is in kilobytes, so 204800 kB becomes 200 MB
            // after integer division.
            int totalMem = memoryInfos[0].getTotalPss();
            monitor.appMemoryMb = totalMem / 1024;
        } else {
            monitor.appMemoryMb = 0;
        }
    }

}

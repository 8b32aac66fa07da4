package com.netease.nrtc.utility;

import android.os.Environment;
import android.os.StatFs;

/**
 * Memory and disk figures written into crash logs.
 */
public final class StorageStats {
    private StorageStats() {
    }

    /**
     * Heap of this process: "used/max MB".
     */
    public static String getRamInfo() {
        Runtime runtime = Runtime.getRuntime();
        // This is the heap in use right now: allocated minus free, not the process's total memory.
        long used = runtime.totalMemory() - runtime.freeMemory();
        // >> 20 turns bytes into whole MB, truncating. 536870912 bytes gives 512.
        return (used >> 20) + "/" + (runtime.maxMemory() >> 20) + " MB";
    }

    /**
     * Data partition: "available/total MB", or "unknown" when it cannot be read.
     */
    public static String getDiskInfo() {
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            // getAvailableBytes counts only what this app may use, which can be less than the free
            // space.
            return (stat.getAvailableBytes() >> 20) + "/" + (stat.getTotalBytes() >> 20) + " MB";
        } catch (Exception e) {
            // Any failure to read the partition gives "unknown" instead of an exception in the
            // crash log.
            return "unknown";
        }
    }
}

package com.netease.nrtc.utility;

import com.netease.nrtc.device.MemInfo;

/**
 * How much memory the device has, in three levels that scale codec work: 1 up to 2 GB, 2 up to
 * 4 GB, 3 above (also when it cannot be read).
 */
public final class MemoryLevelUtil {
    /**
     * GB is a long, so 2 * GB and 4 * GB do not overflow int. 2 * GB is 2^31.
     */
    private static final long GB = 1024L * 1024L * 1024L;

    private MemoryLevelUtil() {
    }

    public static int getMemoryLevel() {
        long total = MemInfo.getTotalMemory();
        if (total <= 0) {
            return 3;
        }
        // The bounds are inclusive: exactly 2 GB is level 1, and 3 GB is level 2.
        return total <= 2 * GB ? 1 : total <= 4 * GB ? 2 : 3;
    }
}

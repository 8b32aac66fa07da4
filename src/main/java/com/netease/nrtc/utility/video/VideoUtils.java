package com.netease.nrtc.utility.video;

/**
 * Video helpers shared by capture and render. Only the orientation switch is here so far; the
 * video engine's helpers join it.
 */
public final class VideoUtils {
    private static volatile boolean monitorWindowOrientation;

    private VideoUtils() {
    }

    /**
     * Set while the accelerometer orientation monitor runs, so rotation comes from it rather than
     * from the display.
     */
    public static void enableMonitorWindowOrientation(boolean enable) {
        monitorWindowOrientation = enable;
    }
}

package com.netease.nrtc.utility;

import com.netease.nrtc.video.engine.Resolution;
import com.netease.nrtc.video.engine.ResolutionTable;

/**
 * The format of the low (base) stream sent beside the main one. A capturer halves the width and
 * height; the publisher takes the preset level that the media engine chose for the low stream.
 */
public final class SimulcastLevelUtil {
    /**
     * volatile, because it is set on one thread and read on another. It starts at level 1 until
     * the media engine sets it.
     */
    private static volatile int lowStreamLevel = 1;

    private SimulcastLevelUtil() {
    }

    public static Resolution toBaseFormat(Resolution format) {
        // Division binds tighter than &, so each side is halved and then rounded down to even.
        // 1280x720 gives 640x360, and a width of 854 gives 426.
        return new Resolution(format.width / 2 & ~1, format.height / 2 & ~1, format.frameRate);
    }

    /**
     * The preset level (see ResolutionTable) of the low stream.
     */
    public static void setLowStreamLevel(int level) {
        lowStreamLevel = level;
    }

    /**
     * The low stream's size for a main stream format: the preset of the low stream level, at the
     * main stream's frame rate.
     */
    public static Resolution lowStreamResolution(Resolution format) {
        Resolution preset = ResolutionTable.getPreset(lowStreamLevel);
        // Only the preset's size is used; the frame rate stays the main stream's.
        return new Resolution(preset.width, preset.height, format.frameRate);
    }
}

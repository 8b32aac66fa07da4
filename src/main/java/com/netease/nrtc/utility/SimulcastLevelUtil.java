package com.netease.nrtc.utility;

import com.netease.nrtc.video.engine.Resolution;

/**
 * The format of the low (base) stream sent beside the main one: half the width and height, even,
 * at the same frame rate.
 */
public final class SimulcastLevelUtil {
    private SimulcastLevelUtil() {
    }

    public static Resolution toBaseFormat(Resolution format) {
        return new Resolution(format.width / 2 & ~1, format.height / 2 & ~1, format.fps);
    }
}

/*
 * Holds one shared upper bound on video quality, starting at 11, under synchronized access;
 * setLimit converts a level through VideoCodecSelector.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.video.engine.VideoCodecSelector;

/**
 * 保存当前App有效的视频质量限制
 */
public class VideoQualityLimiter {

    /**
     * 质量限制值
     */
    private int limit = 11;

    public synchronized void setLimit(int level) {
        this.limit = VideoCodecSelector.levelToCode(level, this.limit);
    }

    /**
     * For example, with limit 11, level 14 gives 11 and level 5 gives 5.
     */
    public synchronized int clamp(int level) {
        return Math.min(level, this.limit);
    }
}

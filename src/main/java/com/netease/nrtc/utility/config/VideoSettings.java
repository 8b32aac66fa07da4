/*
 * Per-type video parameters in volatile fields, starting at 0x0, 15 fps and 819200 bps; size and
 * frame-rate setters throw through Checker on non-positive values, while the bitrate is stored
 * unchecked.
 */
package com.netease.nrtc.utility.config;

import com.netease.yunxin.base.utils.Checker;
import com.netease.yunxin.base.utils.Size;

class VideoSettings {
    private volatile int width = 0;
    private volatile int height = 0;
    private volatile int frameRate = 15;
    private volatile int bitrate = 819200;

    VideoSettings() {
    }

    Size getSize() {
        return new Size(this.width, this.height);
    }

    void setFrameRate(int frameRate) {
        Checker.checkArgument(frameRate > 0);
        this.frameRate = frameRate;
    }

    void setSize(int width, int height) {
        Checker.checkArgument(width * height > 0);
        this.width = width;
        this.height = height;
    }

    int getBitrate() {
        return this.bitrate;
    }

    void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }
}

/*
 * A mutable size with its frame rate, whose toString gives labels such as "1280x720@30".
 */
package com.netease.nrtc.video.engine;

/**
 * A video size with its frame rate.
 */
public class Resolution {
    public int width;
    public int height;
    public int frameRate;

    public Resolution(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.frameRate = fps;
    }

    @Override
    public String toString() {
        return width + "x" + height + "@" + frameRate;
    }
}

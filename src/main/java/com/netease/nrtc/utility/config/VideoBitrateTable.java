package com.netease.nrtc.utility.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Default bitrate of each video stream type for its encode size and frame rate, in bps: about
 * 0.1 bit a pixel for the main stream and 0.08 for the low one, between 80 kbps and 5 Mbps.
 */
public final class VideoBitrateTable {
    private static final VideoBitrateTable instance = new VideoBitrateTable();
    private static final int MIN_BITRATE = 80_000;
    private static final int MAX_BITRATE = 5_000_000;

    private final Map<Integer, Integer> bitrates = new HashMap<>();

    private VideoBitrateTable() {
    }

    public static VideoBitrateTable getInstance() {
        return instance;
    }

    public synchronized void updateConfig(int width, int height, int fps, int videoType) {
        // Type 2 is the low stream. Every other type gets the main stream's 0.1 bit a pixel.
        double bitsPerPixel = videoType == 2 ? 0.08 : 0.1;
        // The long product keeps width*height*fps from overflowing int. An fps of 0 or below
        // counts as 1. Example: 640x480 at 15 fps on the main stream is 640*480*15*0.1 = 460,800
        // bps.
        long bitrate = Math.round((long) width * height * Math.max(fps, 1) * bitsPerPixel);
        // Clamping to 5 Mbps first keeps the cast to int exact.
        bitrates.put(videoType, (int) Math.max(MIN_BITRATE, Math.min(MAX_BITRATE, bitrate)));
    }

    /**
     * The lowest bitrate for a type no size was given for.
     */
    public synchronized int getDefaultBitrate(int videoType) {
        // Each type keeps only its latest updateConfig result.
        Integer bitrate = bitrates.get(videoType);
        return bitrate == null ? MIN_BITRATE : bitrate;
    }
}

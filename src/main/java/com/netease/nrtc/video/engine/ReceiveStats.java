package com.netease.nrtc.video.engine;

/**
 * Counters of one remote video channel: frames received and decoded (both cumulative), the size
 * and rate of the rendered video, and the stall time (ms) since the last read.
 */
public class ReceiveStats {
    public long receivedCount;
    public long decodedCount;
    public int width;
    public int height;
    public int frameRate;
    /**
     * Milliseconds of stall, not a count, and since the last read, not cumulative.
     */
    public int stuckCount;
}

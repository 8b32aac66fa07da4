package com.netease.nrtc.monitor.statistics;

/**
 * Per video type figures of the local stream kept by the engine for its reports: the applied
 * capture size and the key and total frame counts.
 */
public class CallStatistics {
    public int width;
    public int height;
    /**
     * Plain int counters, not atomics; concurrent updates need outside locking.
     */
    public int keyFrames;
    public int totalFrames;
}

package com.netease.nrtc.monitor.statistics.report;

/**
 * Hands out the one TrackStats that parsing reuses for every track it reads back.
 */
public class TrackSource {
    private final TrackStats stats = new TrackStats();

    /**
     * Returns the same instance on every call; copy what you need before the next track overwrites
     * it.
     */
    public TrackStats getTrackStats() {
        return stats;
    }
}

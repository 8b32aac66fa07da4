package com.netease.nrtc.monitor.statistics.report;

/**
 * Hands out the one StatsReport that parsing reuses for every frame it reads back.
 */
public class FrameSource {
    private final StatsReport report = new StatsReport();

    /**
     * Returns the same instance on every call; copy what you need before the next frame overwrites
     * it.
     */
    public StatsReport getStatsReport() {
        return report;
    }
}

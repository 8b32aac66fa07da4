package com.netease.nrtc.sdk.common.statistics;

/**
 * A remote user's call summary, handed out when the user leaves: how long they were in the call
 * (ms) and their total audio freeze count; both are -1 when no statistics were collected.
 */
public class RtcStats {
    /**
     * Check for -1 before using duration or freezeSessionRate in sums or averages.
     */
    public long uid;
    public long duration;
    public int freezeSessionRate;

    @Override
    public String toString() {
        return "RtcStats{uid=" + uid + ", duration=" + duration + ", freezeSessionRate=" + freezeSessionRate + '}';
    }
}

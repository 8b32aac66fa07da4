package com.netease.nrtc.sdk.common.statistics;

/**
 * A user's network figures handed out with a network quality report: round trip time (ms) and the
 * audio and video loss rates (percent).
 */
public class NetStats {
    /**
     * Fields start at 0 until filled, so 0 can mean "not measured" as well as "no loss".
     */
    public int rtt;
    public int audioLostRate;
    public int videoLostRate;

    @Override
    public String toString() {
        return "NetStats{rtt=" + rtt + ", audioLostRate=" + audioLostRate + ", videoLostRate=" + videoLostRate + '}';
    }
}

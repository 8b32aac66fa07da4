package com.netease.nrtc.video.engine;

/**
 * Counters of one remote video channel: frames received and frames decoded, both cumulative.
 */
public class ReceiveStats {
    public long receivedCount;
    public long decodedCount;
}

package com.netease.nrtc.engine.rawapi;

/**
 * Common part of the per-user statistics: whose they are, when the user joined (elapsed realtime,
 * ms) and how long the session has lasted.
 */
public class RtcStatistics implements Cloneable {
    /**
     * All fields are primitives, so a field-by-field clone duplicates them fully.
     */
    public long uid;
    public long joinedTimestamp;
    public long sessionDuration;
}

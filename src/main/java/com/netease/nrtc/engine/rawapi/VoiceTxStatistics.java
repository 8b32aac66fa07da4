package com.netease.nrtc.engine.rawapi;

/**
 * Statistics of the local user's voice send side; the uid and join time start the session clock.
 */
public class VoiceTxStatistics extends RtcStatistics {
}

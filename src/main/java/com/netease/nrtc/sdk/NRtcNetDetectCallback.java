package com.netease.nrtc.sdk;

/**
 * Result of a network detection started with {@link NRtcEx#startNetDetect}: the detection's id,
 * a result code, the packet loss and the round trip times (ms), and a detail text.
 */
public interface NRtcNetDetectCallback {
    /**
     * Match a result to its detection by uuid.
     */
    void onNetDetectResult(String uuid, int code, int loss, int rttMax, int rttMin, int rttAvg, int rttMdev, String detail);
}

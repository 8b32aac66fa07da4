package com.netease.nrtc.engine.rawapi;

/**
 * Receives each network detection result; code 200 means the probe succeeded.
 */
public interface IRtcNetDetectHandler {
    /**
     * Code and result arrive in one call, so the result is read together with its code.
     */
    void onDetectResult(int code, RtcNetDetectResult result);
}

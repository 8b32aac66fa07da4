package com.netease.nimlib.sdk.avchat;

/**
 * The result of a network detection: its id, code (200 done), loss and round-trip figures, and
 * the detail the engine gives.
 */
public interface AVChatNetDetectCallback {

    /**
     * The id tells which detection this result belongs to.
     */
    void onDetectResult(String id, int code, int loss, int rttMax, int rttMin, int rttAvg, int rttMdev, String detail);
}

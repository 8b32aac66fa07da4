package com.netease.nimlib.sdk.avchat.model;

/**
 * A user's network figures in a quality report: loss rates of audio and video, and round trip.
 */
public class AVChatNetworkStats {

    /**
     * Audio and video losses are reported separately.
     */
    public int audioLostRate;

    public int videoLostRate;

    public int rtt;
}

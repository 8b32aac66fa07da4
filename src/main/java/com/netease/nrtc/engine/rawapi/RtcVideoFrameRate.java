package com.netease.nrtc.engine.rawapi;

/**
 * 视频帧率
 *
 */
public interface RtcVideoFrameRate {
    /**
     * 5fps 帧率
     */
    public static final int FRAME_RATE_5 = 5;
    /**
     * 8fps 帧率
     */
    public static final int FRAME_RATE_8 = 8;
    /**
     * 10fps 帧率
     */
    public static final int FRAME_RATE_10 = 10;
    /**
     * 15fps 帧率
     */
    public static final int FRAME_RATE_15 = 15;
    /**
     * 20fps 帧率
     */
    public static final int FRAME_RATE_20 = 20;
    /**
     * 25fps 帧率
     */
    public static final int FRAME_RATE_25 = 25;
    /**
     * 30fps 帧率
     */
    public static final int FRAME_RATE_30 = 30;
}

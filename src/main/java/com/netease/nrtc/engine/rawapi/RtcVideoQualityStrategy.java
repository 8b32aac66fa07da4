package com.netease.nrtc.engine.rawapi;

/**
 * 视频大小视频策略类型
 *
 */
public interface RtcVideoQualityStrategy {
    /**
     * 均值，适用于一般聊天模式
     */
    int PreferFrameRate = 1;
    /**
     * 质量优先，适用于对清晰度要求较高的场景
     */
    int PreferImageQuality = 2;
    /**
     * 屏幕共享
     */
    int ScreenSharing = 3;
}

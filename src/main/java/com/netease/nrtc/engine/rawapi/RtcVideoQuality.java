package com.netease.nrtc.engine.rawapi;

/**
 * 视频清晰度
 *
 */
public interface RtcVideoQuality {
    /**
     * 服务器默认
     */
    public static final int QUALITY_DEFAULT = 0;
    /**
     * Sd流大小限制
     */
    public static final int QUALITY_LOW = 1;
    /**
     * Sd流大小限制
     */
    public static final int QUALITY_MEDIUM = 2;
    /**
     * Sd流大小限制
     */
    public static final int QUALITY_HIGH = 3;
    /**
     * 480p
     */
    public static final int QUALITY_480P = 4;
    /**
     * 720p
     */
    public static final int QUALITY_720P = 5;
    /**
     * 540p
     */
    public static final int QUALITY_540P = 6;
    /**
     * 1080p
     */
    public static final int QUALITY_1080P = 7;
}

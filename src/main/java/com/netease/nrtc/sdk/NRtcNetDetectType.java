/*
 * Integer codes passed as videoQuality to startNetDetect; AUDIO (-1) selects audio-only probing,
 * any other value a video quality.
 */
package com.netease.nrtc.sdk;

/**
 * 网络探测类型
 */
public interface NRtcNetDetectType {
    /**
     * 仅探测音频
     */
    int AUDIO = -1;
    int VIDEO_QUALITY_DEFAULT = 0;
    int VIDEO_QUALITY_LOW = 1;
    int VIDEO_QUALITY_MEDIUM = 2;
    int VIDEO_QUALITY_HIGH = 3;
    int VIDEO_QUALITY_480P = 4;
    int VIDEO_QUALITY_720P = 5;
    int VIDEO_QUALITY_540P = 6;

}

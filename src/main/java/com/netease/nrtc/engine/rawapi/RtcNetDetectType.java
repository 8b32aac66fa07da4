/*
 * Codes for the kind of detection task: audio is -1 and the video quality levels run from 0 to 6.
 */
package com.netease.nrtc.engine.rawapi;

public interface RtcNetDetectType {
    int AUDIO = -1;
    int VIDEO_QUALITY_DEFAULT = 0;
    int VIDEO_QUALITY_LOW = 1;
    int VIDEO_QUALITY_MEDIUM = 2;
    int VIDEO_QUALITY_HIGH = 3;
    int VIDEO_QUALITY_480P = 4;
    int VIDEO_QUALITY_720P = 5;
    int VIDEO_QUALITY_540P = 6;
}

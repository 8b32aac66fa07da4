/*
 * Network quality codes from 0 (excellent) to 2 (bad), with -1 meaning video is off.
 */
package com.netease.nrtc.engine.rawapi;

public interface RtcNetworkQuality {
    int EXCELLENT = 0;
    int ORDINARY = 1;
    int BAD = 2;
    int VIDEO_OFF = -1;
}

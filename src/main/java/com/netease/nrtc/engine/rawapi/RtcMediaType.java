package com.netease.nrtc.engine.rawapi;

/**
 * 媒体类型
 */
public interface RtcMediaType {

    /**
     * Plain int codes, not an enum, so callers can pass values outside 0 to 2.
     */
    int Audio   = 0;    //音频
    int Video   = 1;    //视频
    int Sharing = 2;    //共享

}

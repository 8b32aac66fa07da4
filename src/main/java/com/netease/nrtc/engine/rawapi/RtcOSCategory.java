package com.netease.nrtc.engine.rawapi;

/**
 *  ostypes
 */
public interface RtcOSCategory {
    //默认设备
    int OS_DEFAULT = 1;
    //电视
    int OS_TV = 6;
    //穿戴设备
    int OS_WATCH = 256;
}

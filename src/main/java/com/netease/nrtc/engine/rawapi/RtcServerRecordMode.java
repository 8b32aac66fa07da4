package com.netease.nrtc.engine.rawapi;

/**
 * 文件保存类型
 *
 */
public interface RtcServerRecordMode {
    /**
     * 自动，区分音视频时回调多路文件，不区分则只有mixfilename文件
     */
    public static final int MIX_AND_SINGLE = 0;
    /**
     * 单独保存音视频回调，只有mixfilename文件
     */
    public static final int MIX = 1;
    /**
     * 分别保存视频和音频，都回调单独的文件，没有mixfilename文件
     */
    public static final int SINGLE = 2;
}

package com.netease.nrtc.sdk.common;

/**
 * 视频编码的图像格式定义。
 *
 */
public interface ImageFormat {

    /**
     * NV21
     *
     */
    @Deprecated
    int NV21 = 13;

    /**
     * I420
     *
     */
    int I420 = 1;
}

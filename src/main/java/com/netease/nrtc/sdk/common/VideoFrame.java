package com.netease.nrtc.sdk.common;

/**
 *
 * 本地或远程视频帧的信息。
 */
@Deprecated
public class VideoFrame {
    public byte[] data; ///< 数据包。
    public byte[] dataMirror; ///< mirror 数据包。
    /**
     * dataLen is stored apart from data, so it need not equal data.length.
     */
    public int dataLen; ///< 数据包长度。
    public int frameCaptureIntervalMs; ///< 两帧之间的时间间隔，单位：毫秒。
    public int width; ///< 视频帧宽度，单位：像素。
    public int height; ///< 视频帧高度，单位：像素。
    public int rotation; ///< 视频帧旋转角度。
    public int encodeCostTimeMs; ///< 编码耗时，单位：毫秒。
    /**
     * Holds an ImageFormat constant, for example I420 = 1 or NV21 = 13.
     */
    public int format; ///< 视频帧格式，取值详见 {@link com.netease.nrtc.sdk.common.ImageFormat}。
    public boolean dualInput; ///< 是否双路输入。
}

package com.netease.nrtc.engine.impl;

import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;

/**
 * 负责为JNI层提供Java音视频帧的基础能力
 */
public interface NativeFrameBridge {

    /**
     * 输入视频数据到JNI层
     *
     * @param data            原始视频数据
     * @param width           宽
     * @param height          高
     * @param nv21StrideWidth 实际存储宽
     * @param rotation        视频旋转角度
     * @param format          视频数据格式
     */
    void pushVideoFrame(byte[] data, int width, int height, int nv21StrideWidth, int rotation, int format);

    /**
     * 获取音频帧缓冲区
     *
     * @param nativeHandle native层该对象地址
     * @param sampleCount  采样点数
     * @return 音频帧
     */
    WrappedNativeAudioFrame obtainAudioFrame(long nativeHandle, int sampleCount);

    /**
     * 数据填充等操作完成后，回调JNI层进行后续的操作
     *
     * @param nativeHandle native层该对象地址
     * @param frame        原始对象
     * @return 错误码
     */
    int fillAudioFrame(long nativeHandle, WrappedNativeAudioFrame frame);
}

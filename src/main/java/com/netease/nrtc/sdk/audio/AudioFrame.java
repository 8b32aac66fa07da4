/*
 * Holds one audio frame as a direct byte buffer plus its format fields: samples per channel,
 * sample rate, bytes per sample and channel count. Native code reads and writes these fields
 * through the accessors marked CalledByNative. The buffer is allocated once in the constructor at
 * a fixed 23040 bytes and is never replaced, so every frame the object carries must fit in that
 * capacity. reset() clears only the count, rate and channel fields; bytesPerSample and the buffer
 * contents keep their last values.
 */
package com.netease.nrtc.sdk.audio;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.nio.ByteBuffer;

/**
 * 音频帧，数据缓冲区由 native 层读写。
 */
@Keep
public class AudioFrame {

    //BUFFER_SIZE_LIMIT = 2 (channels) * 480 (max samplesPerChannel) * 2 (bytesPerSample) *
    //12 (Per 10ms frames per second)
    private static final int BUFFER_SIZE_LIMIT = 2 * 480 * 2 * 12;

    private int samplesPerChannel; ///＜ 每一个通道的采样数。
    private ByteBuffer data; ///＜ 数据缓冲区。存放音频帧的字节数组。
    private int samplesPerSec; ///＜ 采样率，即每秒采样数
    private int bytesPerSample; ///＜ 样本字节数，默认为 2
    private int channels; ///＜ 通道数

    @CalledByNative
    @Keep
    public AudioFrame() {
        // A direct buffer gives native code memory it can address without going through the Java
        // heap array. Its capacity stays 23040 bytes for the object's whole life.
        data =  ByteBuffer.allocateDirect(BUFFER_SIZE_LIMIT);
        bytesPerSample = 2;
    }

    @CalledByNative
    @Keep
    public int getBytesPerSample() {
        return bytesPerSample;
    }

    @CalledByNative
    @Keep
    public int getChannels() {
        return channels;
    }

    @CalledByNative
    @Keep
    public ByteBuffer getData() {
        return data;
    }

    @CalledByNative
    @Keep
    public int getSamplesPerChannel() {
        return samplesPerChannel;
    }

    @CalledByNative
    @Keep
    public int getSamplesPerSec() {
        return samplesPerSec;
    }

    /**
     * 重置信息。
     */
    public void reset() {
        // bytesPerSample is not touched here, so a frame reused after reset keeps its last sample
        // width. The data buffer is neither cleared nor rewound.
        samplesPerChannel = 0;
        samplesPerSec = 0;
        channels = 0;
    }

    @CalledByNative
    @Keep
    public void setBytesPerSample(int bytesPerSample) {
        this.bytesPerSample = bytesPerSample;
    }

    @CalledByNative
    @Keep
    public void setChannels(int channels) {
        this.channels = channels;
    }

    @CalledByNative
    @Keep
    public void setSamplesPerChannel(int samplesPerChannel) {
        this.samplesPerChannel = samplesPerChannel;
    }

    @CalledByNative
    @Keep
    public void setSamplesPerSec(int samplesPerSec) {
        this.samplesPerSec = samplesPerSec;
    }
}

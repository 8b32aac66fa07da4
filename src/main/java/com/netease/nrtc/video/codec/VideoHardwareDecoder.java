package com.netease.nrtc.video.codec;

import com.netease.yunxin.base.annotation.Keep;

/**
 * A MediaCodec video decoder for the native engine, as VideoHardwareDecoderHelper chooses it: the
 * codec's name, type and color format and the native side it belongs to.
 */
@Keep
public class VideoHardwareDecoder {
    private final String codecName;
    /**
     * Its mimeType() is the format string a MediaCodec is created with.
     */
    private final VideoCodecType codecType;
    private final int colorFormat;
    private final long nativeContext;
    private final long nativeCallback;

    /**
     * extraValue is the device's decoder flag from the compat config; this decoder has no use
     * for it.
     */
    VideoHardwareDecoder(String codecName, VideoCodecType codecType, int colorFormat, Integer extraValue,
                         long nativeContext, long nativeCallback) {
        this.codecName = codecName;
        this.codecType = codecType;
        this.colorFormat = colorFormat;
        this.nativeContext = nativeContext;
        this.nativeCallback = nativeCallback;
    }
}

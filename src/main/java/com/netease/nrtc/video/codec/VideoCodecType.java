package com.netease.nrtc.video.codec;

/**
 * Video codecs that a MediaCodec encoder or decoder can serve.
 */
public enum VideoCodecType {
    /**
     * The strings are the MediaCodec mime types of each codec.
     */
    H264("video/avc"),
    H265("video/hevc");

    private final String mimeType;

    VideoCodecType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String mimeType() {
        return mimeType;
    }
}

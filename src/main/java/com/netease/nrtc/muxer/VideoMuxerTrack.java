/*
 * Holds the MediaFormat for an H.264 (video/avc) track built from the frame size and the two
 * codec-specific buffers, plus one reusable BufferInfo for the next sample.
 */
package com.netease.nrtc.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class VideoMuxerTrack {
    private MediaFormat format;
    private MediaCodec.BufferInfo bufferInfo;

    public VideoMuxerTrack(int width, int height, ByteBuffer csd0, ByteBuffer csd1) {
        this.bufferInfo = new MediaCodec.BufferInfo();
        this.format = MediaFormat.createVideoFormat("video/avc", width, height);
        this.format.setInteger("color-format", 19);
        this.format.setByteBuffer("csd-0", csd0);
        this.format.setByteBuffer("csd-1", csd1);
        this.format.setInteger("max-input-size", 2073600);
    }

    public MediaFormat getFormat() {
        return this.format;
    }

    public void setBufferInfo(int offset, int size, long presentationTimeUs, boolean keyFrame) {
        // The same BufferInfo is overwritten for each sample and marks key frames through its
        // flags, so it must be handed to the muxer before the next call.
        this.bufferInfo.set(offset, size, presentationTimeUs, keyFrame ? 1 : 0);
    }

    public MediaCodec.BufferInfo getBufferInfo() {
        return this.bufferInfo;
    }
}

/*
 * Holds the MediaFormat for an AAC track built from the sample rate, channel count and
 * codec-specific data, plus one reusable BufferInfo describing the next sample to write.
 */
package com.netease.nrtc.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class AudioMuxerTrack {
    private MediaFormat format;
    private MediaCodec.BufferInfo bufferInfo;

    public AudioMuxerTrack(ByteBuffer csd0, int sampleRate, int channelCount) {
        this.bufferInfo = new MediaCodec.BufferInfo();
        this.format = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channelCount);
        this.format.setByteBuffer("csd-0", csd0);
        this.format.setInteger("aac-profile", 2);
        this.format.setInteger("channel-mask", 16);
        this.format.setInteger("channel-count", channelCount);
    }

    public MediaFormat getFormat() {
        return this.format;
    }

    public void setBufferInfo(int offset, int size, long presentationTimeUs) {
        // One BufferInfo is overwritten per sample, so it must be passed to the muxer before the
        // next call; its flags always stay zero.
        this.bufferInfo.set(offset, size, presentationTimeUs, 0);
    }

    public MediaCodec.BufferInfo getBufferInfo() {
        return this.bufferInfo;
    }
}

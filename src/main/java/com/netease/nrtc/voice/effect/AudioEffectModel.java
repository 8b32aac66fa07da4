/*
 * Holds one effect's decoded 16-bit PCM in a direct buffer sized from the decoder's sample rate,
 * channel count and duration, and AudioEffectPreloadTask fills it chunk by chunk.
 */
package com.netease.nrtc.voice.effect;

import java.nio.ByteBuffer;

public class AudioEffectModel {

    private final ByteBuffer data;

    private final int sampleRate;

    private final int channelCount;

    private final long durationUs;

    AudioEffectModel(int sampleRate, int channelCount, long durationUs) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.durationUs = durationUs;
        // allocate room for 16-bit PCM of the whole duration
        long bytes = sampleRate * channelCount * durationUs;
        // Bytes = rate × channels × microseconds × 2 / 1,000,000; for 44100 Hz stereo lasting
        // 1,000,000 us that is 176,400 bytes.
        int capacity = (int) (((bytes << 1) / 1000L) / 1000L);
        data = ByteBuffer.allocateDirect(capacity);
    }

    /**
     * The buffer is never flipped, so its position is the number of bytes appended so far.
     */
    public int getDataLength() {
        return data.position();
    }

    /**
     * A chunk larger than the room left is dropped whole rather than truncated. The caller flips
     * the chunk first, so its limit is its byte count.
     */
    void append(ByteBuffer buffer) {
        int left = data.remaining();
        int requestLength = buffer.limit();
        if (left < requestLength) {
            return;
        }
        data.put(buffer);
    }

    public ByteBuffer getData() {
        return data;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    @Override
    public String toString() {
        return "Effect model [ sample rate :" + sampleRate
                + " , channel = " + channelCount
                + " , durationUs = " + durationUs
                + ", data len = " + data.position()
                + " ]";
    }
}

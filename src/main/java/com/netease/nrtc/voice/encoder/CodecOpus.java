/*
 * Builds Opus configs with codec type 4. The sample rate is 48000 Hz when fullband is needed and
 * 16000 Hz otherwise. stereoChannels is 2 for high quality and 1 otherwise, and frames are 20, 40
 * or 60 ms.
 */
package com.netease.nrtc.voice.encoder;

import com.netease.yunxin.base.trace.Trace;

class CodecOpus extends AudioConfig {
    /**
     * channelCount is always 1, while the channel parameter is stored in stereoChannels. The
     * bitrate is 64000 above 16000 Hz and 20000 otherwise, and maxBandwidth equals the sample
     * rate. If this config reaches VoiceSettings.createCodec, its bitrate, DTX, FEC and complexity
     * are overwritten there.
     */
    private CodecOpus(int samplerate, int channelCount, int ptime) {
        this.codecType = 4;
        this.sampleRate = samplerate;
        this.channelCount = 1;
        this.bitrate = sampleRate > 16000 ? 64000 : 20000;
        // For example, 48000 * 20 / 1000 = 960 samples, and 16000 * 60 / 1000 is also 960.
        this.frameSize = (short) (sampleRate * ptime / 1000);
        this.complexity = 5;
        this.stereoChannels = channelCount;
        this.enableCbr = false;
        this.enableFec = true;
        this.maxBandwidth = samplerate;
        this.enableDtx = true;
    }

    private static CodecOpus create20ms(boolean needFullband, boolean highQuality) {
        Trace.i("CodecOpusInst", "create codec 20ms, music:" + highQuality);
        return new CodecOpus(needFullband ? 48000 : 16000, highQuality ? 2 : 1, 20);
    }

    private static CodecOpus create40ms(boolean needFullband, boolean highQuality) {
        Trace.i("CodecOpusInst", "create codec 40ms, music:" + highQuality);
        return new CodecOpus(needFullband ? 48000 : 16000, highQuality ? 2 : 1, 40);
    }

    private static CodecOpus create60ms(boolean needFullband, boolean highQuality) {
        Trace.i("CodecOpusInst", "create codec 60ms, music:" + highQuality);
        return new CodecOpus(needFullband ? 48000 : 16000, highQuality ? 2 : 1, 60);
    }

    /**
     * Only exact values of 20, 40 or 60 are used as given. Any other value below 40, such as 10 or
     * 30, becomes 40 ms rather than 20, and anything above 40 becomes 60 ms.
     */
    static CodecOpus createForDuration(int duration, boolean needFullband, boolean highQuality) {
        if (duration == 20) {
            return create20ms(needFullband, highQuality);
        } else if (duration == 40) {
            return create40ms(needFullband, highQuality);
        } else if (duration == 60) {
            return create60ms(needFullband, highQuality);
        } else {
            if (duration < 40) {
                return create40ms(needFullband, highQuality);
            } else {
                return create60ms(needFullband, highQuality);
            }
        }
    }

    /**
     * Fullband pairs 48000 Hz with 20 ms frames and otherwise 16000 Hz with 60 ms frames, so both
     * defaults give 960-sample frames.
     */
    static CodecOpus createDefault(boolean needFullband, boolean highQuality) {
        if (needFullband) {
            return create20ms(true, highQuality);
        } else {
            return create60ms(false, highQuality);
        }
    }
}

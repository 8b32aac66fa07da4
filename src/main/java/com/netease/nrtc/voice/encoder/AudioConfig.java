package com.netease.nrtc.voice.encoder;

/**
 * Settings of the audio encoder, made by the codec classes: codec 2 G.711, 3 G.722, 4 Opus,
 * 5 iLBC. frameSize is in samples.
 */
public class AudioConfig {
    public short codecType;
    public int sampleRate;
    public short channelCount;
    /**
     * In samples, not ms: 20 ms at 16000 Hz is 320 samples, and a short holds at most 32767.
     */
    public short frameSize;
    public int bitrate;
    public boolean enableDtx;
    public int complexity;
    public boolean enableFec;
    public boolean enableCbr;
    public int maxBandwidth;
    public int stereoChannels;

    /**
     * A config with frames of about ptimeMs; null for an unknown codec.
     */
    public static AudioConfig create(int codecType, int ptimeMs, boolean needFullband, boolean highQuality) {
        // The int codecType is matched against the same numbers that the short codecType field
        // holds.
        switch (codecType) {
            case 2:
                return CodecG711.createWithFrameSize(ptimeMs);
            case 3:
                return CodecG722.createWithFrameSize(ptimeMs);
            case 4:
                return CodecOpus.createForDuration(ptimeMs, needFullband, highQuality);
            case 5:
                return CodecIlbc.createWithFrameSize(ptimeMs);
            // Callers must handle null here; createFallback gives a usable config instead.
            default:
                return null;
        }
    }

    /**
     * A config with the codec's own frame length; null for an unknown codec.
     */
    public static AudioConfig createWithDefaultFrame(int codecType, boolean needFullband, boolean highQuality) {
        switch (codecType) {
            case 2:
                // For G.711, G.722 and iLBC the default frame is 30 ms, while Opus picks its own
                // length.
                return CodecG711.createCodec30ms();
            case 3:
                return CodecG722.createCodec30ms();
            case 4:
                return CodecOpus.createDefault(needFullband, highQuality);
            case 5:
                return CodecIlbc.createCodec30ms();
            default:
                return null;
        }
    }

    /**
     * Wideband Opus, for a codec that is not known.
     */
    public static AudioConfig createFallback() {
        // Neither full band nor high quality.
        return CodecOpus.createDefault(false, false);
    }
}

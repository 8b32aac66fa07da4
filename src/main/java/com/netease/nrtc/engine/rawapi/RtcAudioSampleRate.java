package com.netease.nrtc.engine.rawapi;

/**
 * The four sample rates, 8 kHz to 48 kHz.
 */
public interface RtcAudioSampleRate {
    /**
     * 采样率 8000Hz
     */
    int SAMPLE_RATE_8000_HZ = 8000;
    /**
     * 采样率 16000Hz
     */
    int SAMPLE_RATE_16000_HZ = 16000;
    /**
     * 采样率 32000Hz
     */
    int SAMPLE_RATE_32000_HZ = 32000;
    /**
     * 采样率 48000Hz
     */
    int SAMPLE_RATE_48000_HZ = 48000;
}

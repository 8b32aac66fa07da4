package com.netease.nrtc.utility.config;

/**
 * An unchanging copy of MediaConfig taken by MediaController.getAudioParams, with the sample rate
 * of its codec mode: 48 kHz full band, else 16 kHz.
 */
public class MediaConfigSnapshot {
    public final boolean fullBand;
    public final boolean music;
    public final int networkType;
    public final int sampleRate;

    public MediaConfigSnapshot(boolean fullBand, boolean music, int networkType) {
        this.fullBand = fullBand;
        this.music = music;
        this.networkType = networkType;
        // Derived once, from fullBand alone: 48000 for full band, 16000 otherwise, whatever music
        // says.
        this.sampleRate = fullBand ? 48000 : 16000;
    }
}

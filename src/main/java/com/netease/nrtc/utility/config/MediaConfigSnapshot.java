package com.netease.nrtc.utility.config;

/**
 * An unchanging copy of MediaConfig taken by MediaController.createConfig.
 */
public class MediaConfigSnapshot {
    public final boolean fullBand;
    public final boolean music;
    public final int networkType;

    public MediaConfigSnapshot(boolean fullBand, boolean music, int networkType) {
        this.fullBand = fullBand;
        this.music = music;
        this.networkType = networkType;
    }
}

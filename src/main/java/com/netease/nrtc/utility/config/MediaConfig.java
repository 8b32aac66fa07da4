package com.netease.nrtc.utility.config;

/**
 * The live media settings MediaController keeps: audio codec mode and the effective network type.
 */
class MediaConfig {
    /**
     * Volatile, so a write on one thread is seen by readers on other threads without a lock.
     */
    volatile boolean fullBand;
    volatile boolean music;
    volatile int networkType;

    void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    void setAudioCodecMode(boolean fullBand, boolean music) {
        this.fullBand = fullBand;
        this.music = music;
    }
}

/*
 * Carries the media engine's settings, set through the nested Builder. The builder starts from
 * defaults (the engine's default OS category, low energy off, no server addresses), its setters
 * chain, and build copies the current values into a fresh config that has getters only.
 */
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nrtc.engine.rawapi.RtcOSCategory;

/**
 * How the media engine is created by enableRtc: its OS category, low-energy mode and the server
 * addresses it uses (null for the defaults). Built with {@link Builder}.
 */
public class AVChatEngineConfig {

    private int osType;
    private boolean lowEnergy;
    private AVChatServerAddresses serverAddresses;

    /**
     * Private, so a config can only come from Builder.build.
     */
    private AVChatEngineConfig() {
    }

    public int getOsType() {
        return osType;
    }

    public boolean isLowEnergy() {
        return lowEnergy;
    }

    public AVChatServerAddresses getServerAddresses() {
        return serverAddresses;
    }

    public static class Builder {

        private int osType = RtcOSCategory.OS_DEFAULT;
        private boolean lowEnergy = false;
        private AVChatServerAddresses serverAddresses;

        /**
         * Each call makes a new config, so the builder can be changed and built again without
         * affecting configs already built.
         */
        public AVChatEngineConfig build() {
            AVChatEngineConfig config = new AVChatEngineConfig();
            config.osType = osType;
            config.lowEnergy = lowEnergy;
            config.serverAddresses = serverAddresses;
            return config;
        }

        public Builder osType(int osType) {
            this.osType = osType;
            return this;
        }

        public Builder lowEnergy(boolean lowEnergy) {
            this.lowEnergy = lowEnergy;
            return this;
        }

        public Builder serverAddresses(AVChatServerAddresses serverAddresses) {
            this.serverAddresses = serverAddresses;
            return this;
        }
    }
}

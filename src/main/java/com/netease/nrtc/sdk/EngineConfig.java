/*
 * Holds engine settings for one engine instance: OS category, a low-energy flag and server
 * addresses. The constructor is private, so instances come only from the nested Builder. The
 * Builder keeps its own copies of the values, each setter overwrites one value and returns the
 * same builder for chaining, and build copies the current values into a new EngineConfig.
 */
package com.netease.nrtc.sdk;

public class EngineConfig {

    private int osType;
    private boolean lowEnergy;
    private NRtcServerAddresses serverAddresses;

    public int getOsType() {
        return osType;
    }

    public NRtcServerAddresses getServerAddresses() {
        return serverAddresses;
    }

    public boolean isLowEnergy() {
        return lowEnergy;
    }

    private EngineConfig() {

    }

    public static class Builder {

        /**
         * Defaults apply when a setter is never called: osType is OSCategory.DEFAULT (1),
         * lowEnergy is false and serverAddresses stays null.
         */
        private int osType = NRtcConstants.OSCategory.DEFAULT;
        private boolean lowEnergy = false;
        private NRtcServerAddresses serverAddresses;

        public Builder() {

        }

        /**
         * Each call creates a fresh EngineConfig, so changing the builder afterwards does not
         * alter configs it already built.
         */
        public EngineConfig build() {
            EngineConfig config = new EngineConfig();
            config.osType = osType;
            config.lowEnergy = lowEnergy;
            config.serverAddresses = serverAddresses;
            return config;
        }

        public Builder lowEnergy(boolean enable) {
            this.lowEnergy = enable;
            return this;
        }

        public Builder osType(int osType) {
            this.osType = osType;
            return this;
        }

        public Builder serverAddresses(NRtcServerAddresses addresses) {
            this.serverAddresses = addresses;
            return this;
        }
    }
}

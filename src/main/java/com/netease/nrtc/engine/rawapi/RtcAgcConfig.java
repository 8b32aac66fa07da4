/*
 * Holds automatic gain control settings in boxed fields, so each can be null, and toString prints
 * every field, printing null for any unset one.
 */
package com.netease.nrtc.engine.rawapi;

public class RtcAgcConfig {
    public Integer mode;
    public Integer compressionGainDb;
    public Integer targetLevelDbfs;
    public Boolean limiterEnabled;
    @Override
    public String toString() {
        return "RtcAgcConfig{" +
                "mode=" + mode +
                ", compressionGainDb=" + compressionGainDb +
                ", targetLevelDbfs=" + targetLevelDbfs +
                ", limiterEnabled=" + limiterEnabled +
                '}';
    }
}

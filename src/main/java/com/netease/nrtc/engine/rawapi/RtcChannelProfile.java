/*
 * Defines the two channel profile codes and their names for logging.
 */
package com.netease.nrtc.engine.rawapi;

public interface RtcChannelProfile {
    /**
     * 通信模式
     */
    int CHANNEL_PROFILE_DEFAULT = 0;

    /**
     * 高清音乐模式
     */
    int CHANNEL_PROFILE_HIGH_QUALITY_MUSIC = 1;

    /**
     * Matches the literals 0 and 1, which must stay equal to the constants above; any other value,
     * such as 2, gives "Unknown:2".
     */
    static String toString(int profile) {
        switch (profile) {
            case 0:
                return "DEFAULT";
            case 1:
                return "HIGH_QUALITY_MUSIC";
        }
        return "Unknown:" + profile;
    }
}

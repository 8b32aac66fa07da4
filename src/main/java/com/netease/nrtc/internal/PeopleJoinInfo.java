package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

/**
 * What the media engine knows of a user who joined the channel: the user's protocol version,
 * platform and energy mode (0 marks a low energy peer). Built by the native side.
 */
@Keep
public class PeopleJoinInfo {
    /**
     * The fields are final and set only by native construction, so an instance never changes after
     * the join.
     */
    private final int protocolVersion;
    private final int platform;
    private final int energyMode;

    /**
     * Native code calls this with exactly this parameter order and these types; changing either
     * breaks that call.
     */
    @CalledByNative
    public PeopleJoinInfo(int protocolVersion, int platform, int energyMode) {
        this.protocolVersion = protocolVersion;
        this.platform = platform;
        this.energyMode = energyMode;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public int getPlatform() {
        return platform;
    }

    public int getEnergyMode() {
        return energyMode;
    }

    @Override
    public String toString() {
        return "PeopleJoinInfo{protocolVersion=" + protocolVersion + ", platform=" + platform + ", energyMode=" + energyMode + '}';
    }
}

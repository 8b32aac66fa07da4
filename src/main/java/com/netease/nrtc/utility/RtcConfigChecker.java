package com.netease.nrtc.utility;

import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.yunxin.base.utils.Checker;

/**
 * Checks a join config before the engine takes it: it must name the user, the channel and the
 * TURN servers to log in through.
 */
public final class RtcConfigChecker {
    private RtcConfigChecker() {
    }

    /**
     * config must be non-null, since it is dereferenced first. The checks run in order, so only
     * the first failing rule is reported.
     */
    public static void validateConfig(RtcConfig config) {
        Checker.checkArgument(config.userId != 0, "config error: user id is 0");
        Checker.checkArgument(config.channel != 0, "config error: channel id is 0");
        Checker.checkArgument(config.turn != null && !config.turn.isEmpty(), "config error: no turn server");
    }
}

package com.netease.nimlib.team.cache;

/**
 * The notify bits of this account's member record in a team: bit 0 mutes the team's messages,
 * bit 1 lets only its managers' messages through.
 */
public class TeamNotifyFlags {

    public static final long MUTE = 1;
    public static final long MANAGER_ONLY = 2;

    /**
     * The bits combine: 3 is both mute and manager-only, and 0 is neither.
     */
    public static boolean isMute(long flags) {
        return (flags & MUTE) != 0;
    }

    public static boolean isManagerOnly(long flags) {
        return (flags & MANAGER_ONLY) != 0;
    }
}

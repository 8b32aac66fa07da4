package com.netease.nimlib.superteam;

import com.netease.nimlib.sdk.team.constant.TeamMemberType;
import com.netease.nimlib.team.cache.TeamMember2;

/**
 * One member of a super team as SuperTeamStorage keeps it.
 */
public class SuperTeamMember extends TeamMember2 implements com.netease.nimlib.sdk.superteam.SuperTeamMember {

    public SuperTeamMember(String tid, String account, TeamMemberType type, String nick, long bits) {
        // Always valid, with no extension and status 0; only role, name and bits come from
        // storage.
        super(tid, account, type, nick, bits, true, null, 0);
    }
}

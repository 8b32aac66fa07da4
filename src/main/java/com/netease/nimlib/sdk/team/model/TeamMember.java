package com.netease.nimlib.sdk.team.model;

import com.netease.nimlib.sdk.team.constant.TeamMemberType;

/**
 * One member of a team as the app sees it.
 */
public interface TeamMember {

    /**
     * The team and account together identify this member.
     */
    String getTid();

    String getAccount();

    TeamMemberType getType();

    /** The member's name within the team; null when it has none. */
    String getTeamNick();
}

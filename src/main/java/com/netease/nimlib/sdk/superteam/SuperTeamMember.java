package com.netease.nimlib.sdk.superteam;

import com.netease.nimlib.sdk.team.model.TeamMember;

/**
 * One member of a super team (a team of many members) as the app sees it.
 */
public interface SuperTeamMember extends TeamMember {
}

package com.netease.nimlib.superteam;

import com.netease.nimlib.team.cache.TeamInfo;

/**
 * A super team (a team of many members) as SuperTeamStorage keeps it.
 */
public class SuperTeamInfo extends TeamInfo {
}

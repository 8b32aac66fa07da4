/*
 * Decides whether an incoming team or super team message should count as muted for the current
 * user, based on the team's notify setting and the sender's role. A static useCache flag picks
 * between two lookup paths: one reads TeamInfo/SuperTeamInfo and member objects through
 * CacheManager and loads them from storage on a miss, the other reads the raw notify flags and
 * member type straight from storage. The team and super team paths follow the same rules with
 * different storage classes.
 */
package com.netease.nimlib.team.cache;

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.team.constant.TeamMemberType;
import com.netease.nimlib.sdk.team.constant.TeamMessageNotifyTypeEnum;
import com.netease.nimlib.superteam.SuperTeamInfo;
import com.netease.nimlib.superteam.SuperTeamMember;
import com.netease.nimlib.superteam.SuperTeamStorage;
import com.netease.nimlib.util.CacheManager;

public class TeamMessageMuteChecker {
    /**
     * Shared by every check; set through setUseCache and read on each call to choose the cached or
     * storage path.
     */
    private static boolean useCache;

    public static void registerCacheClasses() {
        if (useCache) {
            useCache = false;
            CacheManager.getInstance().register(TeamInfo.class);
            CacheManager.getInstance().register(TeamMember2.class);
            CacheManager.getInstance().register(SuperTeamInfo.class);
            CacheManager.getInstance().register(SuperTeamMember.class);
        }
    }

    public static void setUseCache(boolean enabled) {
        useCache = enabled;
    }

    /**
     * Only Team and SUPER_TEAM sessions can be muted; the session id serves as the team id and the
     * sender's account is checked against it. Any other session type gives false.
     */
    public static boolean isMessageMuted(IMMessage message) {
        if (message.getSessionType() == SessionTypeEnum.Team) {
            return isMuted(message.getSessionId(), message.getFromAccount());
        } else if (message.getSessionType() == SessionTypeEnum.SUPER_TEAM) {
            return isSuperTeamMuted(message.getSessionId(), message.getFromAccount());
        }
        return false;
    }

    private static boolean isMuted(String teamId, String account) {
        if (useCache) {
            return isMutedCached(teamId, account);
        } else {
            return isMutedFromDb(teamId, account);
        }
    }

    private static boolean isMutedCached(String teamId, String account) {
        TeamInfo team = (TeamInfo) CacheManager.getInstance().get(TeamInfo.class, teamId);
        if (team == null) {
            team = TeamStorage.getTeam(teamId);
            // Puts the storage result into the cache; a team missing from storage is not muted.
            if (team == null) {
                return false;
            }
            CacheManager.getInstance().put(teamId, team);
        }

        // Mute mutes every sender; Manager mutes all but managers and the owner, so a Normal
        // sender gives true and an Owner gives false; All falls through to false.
        if (team.getMessageNotifyType() == TeamMessageNotifyTypeEnum.Mute) {
            return true;
        } else if (team.getMessageNotifyType() == TeamMessageNotifyTypeEnum.Manager) {
            TeamAccountKey key = new TeamAccountKey(teamId, account);
            TeamMember2 member = (TeamMember2) CacheManager.getInstance().get(TeamMember2.class, key);
            if (member == null) {
                member = TeamStorage.getMember(teamId, account);
                CacheManager.getInstance().put(key, member);
            }

            // A member not found in storage is not cached and counts as not a manager.
            if (member == null || (member.getType() != TeamMemberType.Manager && member.getType() != TeamMemberType.Owner)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the notify flags directly instead of a TeamInfo, so the result matches
     * applyNotifyMode's rules: the mute bit wins, then the manager-only bit.
     */
    private static boolean isMutedFromDb(String teamId, String account) {
        long flags = TeamStorage.getTeamFlags(teamId);
        if (TeamNotifyFlags.isMute(flags)) {
            return true;
        }

        if (TeamNotifyFlags.isManagerOnly(flags)) {
            TeamMemberType type = TeamStorage.getMemberType(teamId, account);
            // Any member type other than Manager or Owner counts as muted.
            if (type != TeamMemberType.Manager && type != TeamMemberType.Owner) {
                return true;
            }
        }

        return false;
    }

    private static boolean isSuperTeamMuted(String teamId, String account) {
        if (useCache) {
            return isSuperTeamMutedCached(teamId, account);
        } else {
            return isSuperTeamMutedFromDb(teamId, account);
        }
    }

    /**
     * Same rules as the normal team cached path, using SuperTeamInfo, SuperTeamMember and
     * SuperTeamStorage.
     */
    private static boolean isSuperTeamMutedCached(String teamId, String account) {
        SuperTeamInfo team = (SuperTeamInfo) CacheManager.getInstance().get(SuperTeamInfo.class, teamId);
        if (team == null) {
            team = SuperTeamStorage.getTeam(teamId);
            if (team == null) {
                return false;
            }
            CacheManager.getInstance().put(teamId, team);
        }

        if (team.getMessageNotifyType() == TeamMessageNotifyTypeEnum.Mute) {
            return true;
        } else if (team.getMessageNotifyType() == TeamMessageNotifyTypeEnum.Manager) {
            TeamAccountKey key = new TeamAccountKey(teamId, account);
            SuperTeamMember member = (SuperTeamMember) CacheManager.getInstance().get(SuperTeamMember.class, key);
            if (member == null) {
                member = SuperTeamStorage.getMember(teamId, account);
                CacheManager.getInstance().put(key, member);
            }

            if (member == null || (member.getType() != TeamMemberType.Manager && member.getType() != TeamMemberType.Owner)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same flag rules as isMutedFromDb, read from super team storage.
     */
    private static boolean isSuperTeamMutedFromDb(String teamId, String account) {
        long flags = SuperTeamStorage.getTeamFlags(teamId);
        if (TeamNotifyFlags.isMute(flags)) {
            return true;
        }

        if (TeamNotifyFlags.isManagerOnly(flags)) {
            TeamMemberType type = SuperTeamStorage.getMemberType(teamId, account);
            if (type != TeamMemberType.Manager && type != TeamMemberType.Owner) {
                return true;
            }
        }
        return false;
    }
}

package com.netease.nimlib.superteam;

import android.database.Cursor;

import com.netease.nimlib.NimClientContext;
import com.netease.nimlib.database.DatabaseManager;
import com.netease.nimlib.sdk.team.constant.TeamMemberType;
import com.netease.nimlib.team.cache.TeamInfo;

/**
 * The account's super teams and their members in its database (super_team, super_tuser), read the
 * way TeamStorage reads teams: the notify flags are this account's own member bits.
 */
public class SuperTeamStorage {

    /** The stored super team with its notify type; null when there is none. */
    public static SuperTeamInfo getTeam(String tid) {
        // The super_team row decides whether the team exists; without a row the result is null.
        String name = getTeamName(tid);
        if (name == null) {
            return null;
        }
        SuperTeamInfo team = new SuperTeamInfo();
        team.setTeamId(tid);
        team.setTeamName(name);
        // The notify mode comes from this account's member bits, which are 0 when it has no member
        // record.
        TeamInfo.applyNotifyMode(team, getTeamFlags(tid));
        return team;
    }

    public static String getTeamName(String tid) {
        Cursor cursor = DatabaseManager.getInstance().getMainDatabase().query("SELECT name FROM super_team WHERE id = ?", tid);
        String name = null;
        if (cursor != null) {
            // Only the first matching row is read.
            if (cursor.moveToNext()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }

    /**
     * The public member type for callers; the lookup is the same as getMember.
     */
    public static com.netease.nimlib.sdk.superteam.SuperTeamMember getTeamMember(String tid, String account) {
        return getMember(tid, account);
    }

    /** The stored member; null when there is none. */
    public static SuperTeamMember getMember(String tid, String account) {
        Cursor cursor = DatabaseManager.getInstance().getMainDatabase().query(
                "SELECT type, nick, bits FROM super_tuser WHERE tid = ? AND account = ?", tid, account);
        SuperTeamMember member = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                // The role comes from its stored int through TeamMemberType.typeOfValue.
                member = new SuperTeamMember(tid, account, TeamMemberType.typeOfValue(cursor.getInt(0)),
                        cursor.getString(1), cursor.getLong(2));
            }
            cursor.close();
        }
        return member;
    }

    public static long getTeamFlags(String tid) {
        SuperTeamMember me = getMember(tid, NimClientContext.getCurrentAccount());
        // Without a member record this is 0, so the team is neither muted nor manager-only.
        return me == null ? 0 : me.getBits();
    }

    /** The member's role; null when the account is no stored member. */
    public static TeamMemberType getMemberType(String tid, String account) {
        SuperTeamMember member = getMember(tid, account);
        return member == null ? null : member.getType();
    }
}

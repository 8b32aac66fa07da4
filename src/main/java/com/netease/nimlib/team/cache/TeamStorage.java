package com.netease.nimlib.team.cache;

import android.content.ContentValues;
import android.database.Cursor;

import com.netease.nimlib.NimClientContext;
import com.netease.nimlib.database.DatabaseManager;
import com.netease.nimlib.database.MainDatabase;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.sdk.team.constant.TeamMemberType;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.netease.nimlib.util.JsonUtils2;

import org.json.JSONObject;

import java.util.List;

/**
 * The account's teams and their members in its database: a team (table team) as its fields by
 * tag, the way TeamInfo.fromPacket reads them; a member (table tuser) by team and account. A
 * team's notify flags are the bits of this account's own member record.
 */
public class TeamStorage {

    /**
     * The account's main database is looked up again on every call.
     */
    private static MainDatabase db() {
        return DatabaseManager.getInstance().getMainDatabase();
    }

    /** The stored team; null when there is none. */
    public static TeamInfo getTeam(String tid) {
        Cursor cursor = db().query("SELECT info FROM team WHERE id = ?", tid);
        String info = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                info = cursor.getString(0);
            }
            cursor.close();
        }
        // The info text goes through jsonToPacket to TeamInfo.fromPacket, the reverse of the
        // tag-keyed JSON that storeTeam writes.
        return info == null ? null : TeamInfo.fromPacket(TeamSyncHelper.jsonToPacket(JsonUtils2.parseObject(info)));
    }

    public static String getTeamName(String tid) {
        // Reads and parses the whole info row just to get the name.
        TeamInfo team = getTeam(tid);
        return team == null ? null : team.getName();
    }

    public static void storeTeam(TeamInfo team) {
        PacketBuffer packet = toPacket(team);
        JSONObject info = new JSONObject();
        // Each tag becomes a JSON key in decimal text. Tag 3, for example, becomes "3" holding the
        // name, so getTeam can rebuild the packet.
        for (int i = 0; i < packet.size(); i++) {
            JsonUtils2.putString(info, String.valueOf(packet.tagAt(i)), packet.valueAt(i));
        }
        ContentValues values = new ContentValues();
        values.put("id", team.getId());
        values.put("name", team.getName());
        values.put("info", info.toString());
        // touched is the write time; replace writes the team anew over an existing row with the
        // same key.
        values.put("touched", System.currentTimeMillis());
        db().replace("team", null, values);
    }

    /** This account is a member of the team again. */
    public static void activateTeam(String tid) {
        // Sets status 1 on the stored team; nothing happens when the team is not stored.
        setMyMemberStatus(tid, 1);
    }

    /** This account left the team, was removed, or the team was dismissed. */
    public static void deactivateTeam(String tid) {
        setMyMemberStatus(tid, 0);
    }

    /** Marks the team as changed now. */
    public static void touchTeam(String tid) {
        // Changes no row when the team is not stored.
        db().exec("UPDATE team SET touched = ? WHERE id = ?", System.currentTimeMillis(), tid);
    }

    /** The notify bits of this account in the team; 0 without a member record. */
    public static long getTeamFlags(String tid) {
        // This is the current account's own member record in this team.
        TeamMember2 me = getMember(tid, NimClientContext.getCurrentAccount());
        return me == null ? 0 : me.getBits();
    }

    public static TeamMember getTeamMember(String tid, String account) {
        return getMember(tid, account);
    }

    /** The stored member; null when there is none. */
    public static TeamMember2 getMember(String tid, String account) {
        Cursor cursor = db().query("SELECT type, nick, bits, valid, extra, status FROM tuser WHERE tid = ? AND account = ?",
                tid, account);
        TeamMember2 member = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                // valid is true only for a stored 1; any other value reads as not in the team.
                member = new TeamMember2(tid, account, TeamMemberType.typeOfValue(cursor.getInt(0)), cursor.getString(1),
                        cursor.getLong(2), cursor.getInt(3) == 1, cursor.getString(4), cursor.getInt(5));
            }
            cursor.close();
        }
        return member;
    }

    /** The member's role; null when the account is no stored member. */
    public static TeamMemberType getMemberType(String tid, String account) {
        TeamMember2 member = getMember(tid, account);
        return member == null ? null : member.getType();
    }

    public static void storeMember(TeamMember2 member) {
        ContentValues values = new ContentValues();
        values.put("tid", member.getTid());
        values.put("account", member.getAccount());
        // getType must not be null here, or the getValue call throws.
        values.put("type", member.getType().getValue());
        values.put("nick", member.getTeamNick());
        values.put("bits", member.getBits());
        values.put("valid", member.isValid() ? 1 : 0);
        values.put("extra", member.getExtra());
        values.put("status", member.getStatus());
        db().replace("tuser", null, values);
    }

    /**
     * One replace per member, outside any transaction.
     */
    public static void storeMembers(List<TeamMember2> members) {
        for (TeamMember2 member : members) {
            storeMember(member);
        }
    }

    /** The account joined the team: a normal member unless it is stored with another role. */
    public static void addMember(String tid, String account) {
        // Rejoining keeps the role, name, bits, extension and status; only valid becomes true.
        TeamMember2 old = getMember(tid, account);
        storeMember(old == null ? new TeamMember2(tid, account, TeamMemberType.Normal, null, 0, true, null, 0)
                : new TeamMember2(tid, account, old.getType(), old.getTeamNick(), old.getBits(), true, old.getExtra(),
                old.getStatus()));
    }

    /** Whether the stored member is in the team. */
    public static void setMemberState(String tid, String account, boolean isInTeam) {
        // With no stored member no row changes, and no record is created.
        db().exec("UPDATE tuser SET valid = ? WHERE tid = ? AND account = ?", isInTeam ? 1 : 0, tid, account);
    }

    private static void setMyMemberStatus(String tid, int status) {
        // Reads, changes and rewrites the whole team, which also sets touched to now.
        TeamInfo team = getTeam(tid);
        if (team != null) {
            team.setMemberStatus(status);
            storeTeam(team);
        }
    }

    private static PacketBuffer toPacket(TeamInfo team) {
        // The tags must match what TeamInfo.fromPacket reads. Tag 2 is never written, and tag 101
        // holds the mute mode.
        PacketBuffer packet = new PacketBuffer();
        packet.put(1, team.getId());
        packet.put(3, team.getName());
        packet.put(4, team.getType().getValue());
        packet.put(5, team.getCreator());
        packet.put(6, team.getMaxMembers());
        packet.put(7, team.getExtra());
        packet.put(8, team.getTeamStatus());
        packet.put(9, team.getMemberCount());
        packet.put(10, team.getJoinTime());
        packet.put(11, team.getCreateTime());
        packet.put(12, team.getUpdateTime());
        packet.put(13, team.getMemberStatus());
        packet.put(14, team.getIntroduce());
        packet.put(15, team.getAnnouncement());
        packet.put(16, team.getVerifyType().getValue());
        packet.put(17, team.getServerTime());
        packet.put(18, team.getExtension());
        packet.put(19, team.getExtServer());
        packet.put(20, team.getIcon());
        packet.put(21, team.getTeamBeInviteMode().getValue());
        packet.put(22, team.getTeamInviteMode().getValue());
        packet.put(23, team.getTeamUpdateMode().getValue());
        packet.put(24, team.getTeamExtensionUpdateMode().getValue());
        packet.put(101, team.getMuteMode().getValue());
        return packet;
    }
}

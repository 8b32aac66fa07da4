/*
 * Applies team and member changes that arrive as tagged packets or JSON to local storage and
 * announces each change through EventNotifier. JSON objects with numeric keys are turned into a
 * PacketBuffer by jsonToPacket and then parsed by TeamInfo.fromPacket. Partial updates load the
 * stored team or member, overwrite only the tags present, and save through saveTeam or saveMember,
 * which recompute or sync the notify flags before storing and broadcasting. The current user's
 * member bits are the source of the team's notify mode, so member saves compare them with the
 * stored team flags and refresh the team when they differ.
 */
package com.netease.nimlib.team.cache;

import android.text.TextUtils;

import com.netease.nimlib.NimClientContext;
import com.netease.nimlib.notifier.EventNotifier;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.store.TeamValueStore;
import com.netease.nimlib.util.JsonUtils2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class TeamSyncHelper {
    /**
     * Expects a JSON string whose "tinfo" object maps numeric tag strings to values; empty input,
     * bad JSON, a missing "tinfo" or a non-numeric key all give null.
     */
    public static TeamInfo parseTeam(final String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(content);
            jsonObject = jsonObject.getJSONObject("tinfo");

            return TeamInfo.fromPacket(jsonToPacket(jsonObject));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Takes the tag object itself, without the "tinfo" wrapper; any parse failure gives null.
     */
    public static TeamInfo parseTeam(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {

            return TeamInfo.fromPacket(jsonToPacket(jsonObject));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Tag 1 is the team id and tag 3 the account; only tags present in the packet overwrite
     * fields, and a member not in storage is left untouched with no event.
     */
    public static void updateMemberFromPacket(PacketBuffer packet) {
        String tid = packet.getString(1);
        String account = packet.getString(3);

        final TeamMember2 old = TeamStorage.getMember(tid, account);

        if (old != null) {
            if (packet.has(5)) {
                old.setNick(packet.getString(5));
            }

            if (packet.has(7)) {
                old.setBits(packet.getLong(7));
            }

            if(packet.has(12)){
                old.setExtra(packet.getString(12));
            }

            if(packet.has(13)){
                old.setStatus(packet.getInteger(13));
            }

            saveMember(old);
        }
    }

    public static void applyTeamPacket(String id, PacketBuffer packet) {
        TeamInfo team = TeamStorage.getTeam(id);
        if (team == null) {
            return;
        }

        // Walks the entries in packet order; text fields use the entry's value, numeric ones are
        // read again by tag to get a number, and tags not listed here are ignored.
        for (int i = 0; i < packet.size(); i++) {
            int tag = packet.tagAt(i);
            switch (tag) {
                case 3:
                    team.setTeamName(packet.valueAt(i));
                    break;

                case 14:
                    team.setIntroduce(packet.valueAt(i));
                    break;

                case 15:
                    team.setAnnouncement(packet.valueAt(i));
                    break;

                case 16:
                    team.setVerifyType(packet.getInteger(tag));
                    break;

                case 12:
                    team.setUpdateTime(packet.getLong(tag));
                    break;

                case 101:
                    team.setMuteMode(packet.getInteger(tag));
                    break;

                case 21:
                    team.setBeInviteMode(packet.getInteger(tag));
                    break;

                case 22:
                    team.setInviteMode(packet.getInteger(tag));
                    break;

                case 23:
                    team.setUpdateMode(packet.getInteger(tag));
                    break;

                case 24:
                    team.setExtensionUpdateMode(packet.getInteger(tag));
                    break;

                case 18:
                    team.setExtension(packet.valueAt(i));
                    break;

                case 19:
                    team.setExtServer(packet.valueAt(i));
                    break;

                case 20:
                    team.setIcon(packet.valueAt(i));
                    break;
            }
        }
        // saveTeam re-applies the locally stored notify flags, so a packet cannot change the
        // notify mode.
        saveTeam(team);
    }

    public static PacketBuffer jsonToPacket(JSONObject obj) {
        PacketBuffer packet = new PacketBuffer();
        Iterator<String> iter = obj.keys();
        String slabel;

        while (iter.hasNext()) {
            slabel = iter.next();
            // Every key must parse as an integer, otherwise NumberFormatException propagates,
            // which parseTeam turns into null. For example {"1":"123","3":"name"} yields tag 1 =
            // "123" and tag 3 = "name", all stored as strings.
            packet.put(Integer.parseInt(slabel), JsonUtils2.getString(obj, slabel));
        }
        return packet;
    }

    /**
     * Acts only on the current account's member: when its bits differ from the stored team flags,
     * the stored team gets the new notify mode and an update event. The team is not written back
     * here.
     */
    public static void syncOwnTeamFlag(TeamMember2 member) {
        if (member.getAccount().equals(NimClientContext.getCurrentAccount())) {
            long oldFlag = TeamStorage.getTeamFlags(member.getTid());

            if (oldFlag != member.getBits()) {
                TeamInfo team = TeamStorage.getTeam(member.getTid());
                if (team != null) {
                    TeamInfo.applyNotifyMode(team, member.getBits());

                    // 通知
                    EventNotifier.notifyTeamUpdate(team);
                }
            }
        }
    }

    /**
     * Recomputes the notify mode from stored flags before writing, overriding whatever notify
     * fields the team object carried.
     */
    public static void saveTeam(TeamInfo team) {
        long flags = TeamStorage.getTeamFlags(team.getId());
        TeamInfo.applyNotifyMode(team, flags);

        TeamStorage.storeTeam(team);
        EventNotifier.notifyTeamUpdate(team);
    }

    public static void saveMember(TeamMember2 member) {
        // Runs before storeMember, so the comparison uses the flags stored before this save.
        syncOwnTeamFlag(member);
        TeamStorage.storeMember(member);
        EventNotifier.notifyMemberUpdate(member);
    }

    public static void addTeamMember(String tid, String account) {
        TeamStorage.addMember(tid, account);
        EventNotifier.notifyMemberAdded(tid, account);
    }

    public static void setTeamMemberState(String tid, String account, boolean isInTeam) {
        TeamStorage.setMemberState(tid, account, isInTeam);
        // Notifies with the member as reloaded after the state change.
        EventNotifier.notifyMemberUpdate(TeamStorage.getMember(tid, account));
    }

    public static void addTeamMembers(String tid, List<String> incAccounts) {
        for (String account : incAccounts) {
            // Each account gets its own storage write and its own added event.
            addTeamMember(tid, account);
        }
    }

    public static void updateTeamActive(String tid, boolean active) {
        updateTeamActive(tid, active, true);
    }

    public static void updateTeamActive(String tid, boolean active, boolean broadcast) {
        // Resets this team's stored value to 0 before the active state changes.
        TeamValueStore.setValue(tid, 0L);

        if (active) {
            TeamStorage.activateTeam(tid);
        } else {
            TeamStorage.deactivateTeam(tid);
        }

        // Touched after activation or deactivation, whichever ran.
        TeamStorage.touchTeam(tid);

        if (broadcast) {
            // Reloads the team so listeners get its state after the change; passing false skips
            // the event.
            EventNotifier.notifyTeamStatusChanged(TeamStorage.getTeam(tid));
        }
    }

    /**
     * Syncs the notify flag for each member first, then stores the whole list and sends a single
     * batch event.
     */
    public static void updateMembers(ArrayList<TeamMember2> members) {
        for (TeamMember2 member : members) {
            syncOwnTeamFlag(member);
        }
        TeamStorage.storeMembers(members);
        EventNotifier.notifyMembersUpdate(members);
    }

}

package com.netease.nimlib.sdk.msg.constant;

/**
 * What a notification message tells of (its "id" in the attachment JSON): team and super team
 * changes, and call records.
 */
public enum NotificationType {
    /**
     * This is the id toJson writes when no type was set.
     */
    undefined(-1),
    InviteMember(0),
    KickMember(1),
    LeaveTeam(2),
    UpdateTeam(3),
    DismissTeam(4),
    PassTeamApply(5),
    TransferOwner(6),
    AddTeamManager(7),
    RemoveTeamManager(8),
    AcceptInvite(9),
    MuteTeamMember(10),
    /**
     * The ids group by range: 0 to 10 for teams, 101 to 103 for calls, 401 to 411 for super teams.
     * They are the JSON "id" values and must not change.
     */
    NetCallBill(101),
    NetCallMiss(102),
    NetCallReject(103),
    SUPER_TEAM_INVITE(401),
    SUPER_TEAM_KICK(402),
    SUPER_TEAM_LEAVE(403),
    SUPER_TEAM_UPDATE_T_INFO(404),
    SUPER_TEAM_DISMISS(405),
    SUPER_TEAM_CHANGE_OWNER(406),
    SUPER_TEAM_ADD_MANAGER(407),
    SUPER_TEAM_REMOVE_MANAGER(408),
    SUPER_TEAM_MUTE_TLIST(409),
    SUPER_TEAM_APPLY_PASS(410),
    SUPER_TEAM_INVITE_ACCEPT(411);

    private final int value;

    NotificationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The type with the value; undefined for a value no type has. */
    public static NotificationType typeOfValue(int value) {
        for (NotificationType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        // An unknown id such as 12 gives undefined, never null.
        return undefined;
    }
}

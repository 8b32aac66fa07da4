package com.netease.nimlib.sdk.team.constant;

/**
 * Who may invite members into a team: managers only or every member.
 */
public enum TeamInviteModeEnum {
    Manager(0),
    All(1);

    private final int value;

    TeamInviteModeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The constant with the value; Manager for a value none has. */
    public static TeamInviteModeEnum typeOfValue(int value) {
        for (TeamInviteModeEnum item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        // An unknown value gives Manager, so only a value of exactly 1 lets every member invite.
        return Manager;
    }
}

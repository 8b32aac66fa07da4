package com.netease.nimlib.sdk.team.constant;

/**
 * Whether an invited account must agree before it joins.
 */
public enum TeamBeInviteModeEnum {
    NeedAuth(0),
    NoAuth(1);

    private final int value;

    TeamBeInviteModeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The constant with the value; NeedAuth for a value none has. */
    public static TeamBeInviteModeEnum typeOfValue(int value) {
        for (TeamBeInviteModeEnum item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        // An unknown value gives NeedAuth, so an invitee joins without agreeing only when the
        // value is exactly 1.
        return NeedAuth;
    }
}

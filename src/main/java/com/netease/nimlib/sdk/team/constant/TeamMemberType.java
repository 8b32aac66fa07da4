package com.netease.nimlib.sdk.team.constant;

/**
 * A member's role in a team.
 */
public enum TeamMemberType {
    Normal(0),
    Owner(1),
    Manager(2),
    Apply(3);

    private final int value;

    TeamMemberType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The constant with the value; Normal for a value none has. */
    public static TeamMemberType typeOfValue(int value) {
        for (TeamMemberType item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        // An unknown value gives Normal, so an unexpected value never grants Owner or Manager.
        return Normal;
    }
}

package com.netease.nimlib.sdk.team.constant;

/**
 * A normal team (joined by invitation alone) or an advanced team (with roles and rules).
 */
public enum TeamTypeEnum {
    Normal(0),
    Advanced(1);

    private final int value;

    TeamTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The constant with the value; Normal for a value none has. */
    public static TeamTypeEnum typeOfValue(int value) {
        for (TeamTypeEnum item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        // An unknown value, such as 5, reads as a normal team, never null.
        return Normal;
    }
}

package com.netease.nimlib.sdk.team.constant;

/**
 * Who may change a team's extension: managers only or every member.
 */
public enum TeamExtensionUpdateModeEnum {
    Manager(0),
    All(1);

    private final int value;

    TeamExtensionUpdateModeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The constant with the value; Manager for a value none has. */
    public static TeamExtensionUpdateModeEnum typeOfValue(int value) {
        for (TeamExtensionUpdateModeEnum item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        // An unknown value gives Manager, so only a value of exactly 1 lets every member change
        // the extension.
        return Manager;
    }
}

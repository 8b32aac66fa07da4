package com.netease.nimlib.sdk.team.constant;

/**
 * Whether a team is muted as a whole: not, for normal members, or for everyone but the owner.
 */
public enum TeamAllMuteModeEnum {
    Cancel(0),
    MuteNormal(1),
    /**
     * No constant has value 2, so 2 reads as Cancel through typeOfValue.
     */
    MuteALL(3);

    private final int value;

    TeamAllMuteModeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The constant with the value; Cancel for a value none has. */
    public static TeamAllMuteModeEnum typeOfValue(int value) {
        for (TeamAllMuteModeEnum item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        // An unknown value, such as 2 or 4, gives Cancel, never null.
        return Cancel;
    }
}

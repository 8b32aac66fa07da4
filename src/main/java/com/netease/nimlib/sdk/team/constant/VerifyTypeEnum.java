package com.netease.nimlib.sdk.team.constant;

/**
 * How a request to join a team is handled: free, needs the managers' approval, or refused.
 */
public enum VerifyTypeEnum {
    Free(0),
    Apply(1),
    Private(2);

    private final int value;

    VerifyTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The constant with the value; Free for a value none has. */
    public static VerifyTypeEnum typeOfValue(int value) {
        for (VerifyTypeEnum item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        // An unknown value, such as 3, reads as Free, never null.
        return Free;
    }
}

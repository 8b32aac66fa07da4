package com.netease.nimlib.sdk.msg.constant;

/**
 * Where the file of a message's attachment stands: not fetched, being transferred, transferred or failed.
 */
public enum AttachStatusEnum {
    def(0),
    transferring(1),
    transferred(2),
    fail(3);

    private final int value;

    AttachStatusEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The status with the value; def for a value no status has. */
    public static AttachStatusEnum statusOfValue(int value) {
        // This is a linear search over four constants. An unknown value such as 7 gives def, never
        // null.
        for (AttachStatusEnum status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return def;
    }
}

package com.netease.nimlib.sdk.msg.constant;

/**
 * Where a message stands: being written, on its way, delivered, failed, read or not yet read.
 */
public enum MsgStatusEnum {
    /**
     * draft is -1 and sits below the wire values. Only -1 gives it back.
     */
    draft(-1),
    sending(0),
    success(1),
    fail(2),
    read(3),
    unread(4);

    private final int value;

    MsgStatusEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The status with the value; sending for a value no status has. */
    public static MsgStatusEnum statusOfValue(int value) {
        for (MsgStatusEnum status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        // An unknown value such as 9 falls to sending, not to draft or fail.
        return sending;
    }
}

package com.netease.nimlib.sdk.avchat.constant;

/**
 * How a call ended, as its call record keeps it.
 */
public enum AVChatRecordState {
    /**
     * These values are stored in call records, so they must stay fixed.
     */
    Success(1),
    Missed(2),
    Rejected(3),
    Canceled(4);

    private final int value;

    AVChatRecordState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The state with the value; Success for any other value, as an unknown record type reads. */
    public static AVChatRecordState stateOfValue(int value) {
        for (AVChatRecordState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        // Falls back to Success rather than null, so an unknown value reads as a completed call.
        return Success;
    }
}

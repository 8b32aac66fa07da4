package com.netease.nimlib.sdk.avchat.constant;

/**
 * The kind of a call: audio or video; the value is what the call packets carry.
 */
public enum AVChatType {
    /**
     * UNKNOWN stands for any value other than 1 or 2, for example 0 or 3.
     */
    UNKNOWN(-1),
    AUDIO(1),
    VIDEO(2);

    private final int value;

    AVChatType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The type with the value; UNKNOWN for any other value. */
    public static AVChatType typeOfValue(int value) {
        for (AVChatType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return UNKNOWN;
    }
}

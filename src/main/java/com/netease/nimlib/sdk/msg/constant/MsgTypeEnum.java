package com.netease.nimlib.sdk.msg.constant;

/**
 * The kind of a message's content, with the value it has on the wire.
 */
public enum MsgTypeEnum {
    undef(-1),
    text(0),
    image(1),
    audio(2),
    video(3),
    location(4),
    notification(5),
    file(6),
    avchat(7),
    /**
     * The values jump from 7 to 10 and from 11 to 100. They are wire values, so a constant's value
     * must never change.
     */
    tip(10),
    robot(11),
    custom(100);

    private final int value;

    MsgTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The type with the value; undef for a value no type has. */
    public static MsgTypeEnum typeOfValue(int value) {
        for (MsgTypeEnum type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        // An unknown value such as 8 gives undef, never null.
        return undef;
    }
}

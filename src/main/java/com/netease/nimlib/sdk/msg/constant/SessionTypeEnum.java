package com.netease.nimlib.sdk.msg.constant;

/**
 * The kind of conversation a message belongs to, with the value it has on the wire.
 */
public enum SessionTypeEnum {
    None(-1),
    P2P(0),
    Team(1),
    /**
     * The values skip 2 to 4 and 6 to 9. They are wire values, not ordinals.
     */
    SUPER_TEAM(5),
    Ysf(10);

    private final int value;

    SessionTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The type with the value; None for a value no type has. */
    public static SessionTypeEnum typeOfValue(int value) {
        for (SessionTypeEnum type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        // MessageKey and RoamMsgHasMoreOption read tag 0 through this, so an unknown value there
        // becomes None.
        return None;
    }
}

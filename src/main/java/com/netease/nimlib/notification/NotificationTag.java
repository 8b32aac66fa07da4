/*
 * Tags that pair with an integer id to identify notifications. The MESSAGE tag's string is the tag
 * all message notifications are posted and cancelled under.
 */
package com.netease.nimlib.notification;

public enum NotificationTag {
    MESSAGE("MESSAGE", 1),
    ADD_BUDDY("ADD_BUDDY", 2);
    
    public static final NotificationTag[] VALUES = {MESSAGE, ADD_BUDDY};
    public static final NotificationTag[] VALUES_COPY = {MESSAGE, ADD_BUDDY};
    /**
     * Set by the constructor and not used by the notification calls here, which read only the tag
     * string.
     */
    private int id;
    private String tag;

    NotificationTag(String str, int i) {
        this.tag = str;
        this.id = i;
    }

    public final String getTag() {
        return this.tag;
    }

    public final int getId() {
        return this.id;
    }

    public final int getOrdinal() {
        return ordinal();
    }
}

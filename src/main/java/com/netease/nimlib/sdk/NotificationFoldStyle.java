package com.netease.nimlib.sdk;

/**
 * How message notifications fold in the status bar: all in one (with the count as badge), one
 * per message, or one per session.
 */
public enum NotificationFoldStyle {
    ALL,
    EXPAND,
    /**
     * One notification per session, not per contact.
     */
    CONTACT
}

package com.netease.nimlib.sdk;

/**
 * How the SDK shows received messages in the status bar (SDKOptions.statusBarNotificationConfig;
 * none is shown without it).
 */
public class StatusBarNotificationConfig {

    /**
     * ALL folds every message into one notification and shows the count as its badge.
     */
    public NotificationFoldStyle notificationFoldStyle = NotificationFoldStyle.ALL;

    /** Shows "new message" instead of who wrote what. */
    public boolean hideContent;

    /** The title is the app's name only (EXPAND style). */
    public boolean titleOnlyShowAppName;

    /** The title of a team's notification when the team has no name. */
    public String customTitleWhenTeamNameEmpty;

    /**
     * On by default; set both ring and vibrate false for silent notifications.
     */
    public boolean ring = true;

    public boolean vibrate = true;

    /** A sound's URI instead of the default sound. */
    public String notificationSound;

    /** The LED's colour and on/off times; -1 or a time of 0 leaves the default lights. */
    public int ledARGB = -1;

    /**
     * A time of 0 here or in ledOffMs keeps the default lights, as does -1.
     */
    public int ledOnMs = -1;

    public int ledOffMs = -1;

    /** 0 for the app's icon. */
    public int notificationSmallIconId;

    public int notificationColor;
}

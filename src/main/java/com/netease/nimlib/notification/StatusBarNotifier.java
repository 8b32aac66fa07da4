/*
 * Builds and posts chat-message notifications to the Android status bar. The configured fold style
 * picks a NotificationStyle, which `showNotification` uses for the title, summary, id and tap
 * intent. The notifier itself chooses the sender name, large icon, ticker, channel and sound,
 * vibration and light settings. A shared timestamp keeps the ring and vibrate alerts at least 1.5
 * seconds apart. `setFoldStyle` cancels everything the old style posted before it switches styles.
 */
package com.netease.nimlib.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.netease.nimlib.NimClientContext;
import com.netease.nimlib.sdk.NimStrings;
import com.netease.nimlib.sdk.NotificationFoldStyle;
import com.netease.nimlib.sdk.StatusBarNotificationConfig;
import com.netease.nimlib.sdk.msg.MessageNotifierCustomization;
import com.netease.nimlib.sdk.msg.MessageNotifierCustomizationCompat;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.superteam.SuperTeamMember;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.netease.nimlib.sdk.uinfo.UserInfoProvider;
import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.superteam.SuperTeamStorage;
import com.netease.nimlib.team.cache.TeamStorage;

import java.util.Map;

class StatusBarNotifier {
    private Context context;
    /**
     * App icon bitmap, cached after its first successful load and reused whenever no avatar is
     * available.
     */
    private Bitmap defaultIcon;
    private NotificationFoldStyle foldStyle;
    private long lastNotifyTime = 0;
    private NotificationManager notificationManager;
    /**
     * Stays null when no status-bar config existed at construction. In that case
     * `showNotification` returns without posting anything.
     */
    private NotificationStyle style;

    StatusBarNotifier() {
        this.context = NimClientContext.getContext();
        StatusBarNotificationConfig statusBarNotificationConfig = NimClientContext.getOptions().statusBarNotificationConfig;
        if (statusBarNotificationConfig != null) {
            // A missing fold style is written back into the shared config as ALL, so later readers
            // see the same value.
            if (statusBarNotificationConfig.notificationFoldStyle == null) {
                statusBarNotificationConfig.notificationFoldStyle = NotificationFoldStyle.ALL;
            }
            this.foldStyle = statusBarNotificationConfig.notificationFoldStyle;
            updateStyle();
        }
        this.notificationManager = (NotificationManager) this.context.getSystemService("notification");
        NotificationChannels.initChannels(this.context);
    }

    private PendingIntent createContentIntent(Map map) {
        return this.style.createContentIntent(map);
    }

    /**
     * Falls back from the avatar to the cached default icon, then to the app icon. The app icon is
     * used only when it is a BitmapDrawable, and otherwise null is returned. A hidden-content
     * config skips the avatar so the sender is not shown.
     */
    private Bitmap loadLargeIcon(StatusBarNotificationConfig statusBarNotificationConfig, IMMessageImpl message, Map map) {
        Bitmap avatarBitmap = statusBarNotificationConfig.hideContent ? null : getAvatarBitmap(message, map);
        if (avatarBitmap != null) {
            return avatarBitmap;
        }
        Bitmap bitmap = this.defaultIcon;
        if (bitmap != null) {
            return bitmap;
        }
        PackageManager packageManager = this.context.getPackageManager();
        Drawable loadIcon = this.context.getApplicationInfo().loadIcon(packageManager);
        if (loadIcon == null) {
            return null;
        }
        if (!(loadIcon instanceof BitmapDrawable)) {
            return null;
        }
        Bitmap appIcon = ((BitmapDrawable) loadIcon).getBitmap();
        this.defaultIcon = appIcon;
        return appIcon;
    }

    private Bitmap getAvatarBitmap(IMMessage message, Map map) {
        UserInfoProvider userInfoProvider = NimClientContext.getOptions().userInfoProvider;
        if (userInfoProvider == null) {
            return null;
        }
        // A badge-style notification covering more than one map entry gets no avatar, since no
        // single sender fits.
        if ((this.style instanceof BadgeNotifier) && map.size() > 1) {
            return null;
        }
        if (message.getSessionType() == SessionTypeEnum.P2P) {
            return userInfoProvider.getAvatarForMessageNotifier(SessionTypeEnum.P2P, message.getFromAccount());
        }
        if (message.getSessionType() == SessionTypeEnum.Team) {
            return userInfoProvider.getAvatarForMessageNotifier(SessionTypeEnum.Team, message.getSessionId());
        }
        if (message.getSessionType() == SessionTypeEnum.SUPER_TEAM) {
            return userInfoProvider.getAvatarForMessageNotifier(SessionTypeEnum.SUPER_TEAM, message.getSessionId());
        }
        if (message.getSessionType() == SessionTypeEnum.Ysf) {
            // Ysf sessions use their own info provider and are keyed by sender account, as P2P is.
            // Teams are keyed by session id.
            return NimClientContext.getYsfUserInfoProvider().getAvatarForMessageNotifier(SessionTypeEnum.Ysf, message.getFromAccount());
        }
        return null;
    }

    private CharSequence makeTicker(IMMessageImpl message, String senderName, String title) {
        MessageNotifierCustomization messageNotifierCustomization = NimClientContext.getOptions().messageNotifierCustomization;
        if (messageNotifierCustomization != null) {
            CharSequence makeTickerChars = messageNotifierCustomization instanceof MessageNotifierCustomizationCompat ? ((MessageNotifierCustomizationCompat) messageNotifierCustomization).makeTickerChars(senderName, message) : messageNotifierCustomization.makeTicker(senderName, message);
            if (!TextUtils.isEmpty(makeTickerChars)) {
                return makeTickerChars;
            }
        }
        // Default ticker: the status-bar ticker template filled with the title.
        return String.format(getStrings().status_bar_ticker_text, title);
    }

    /**
     * P2P sessions take the sender's name. Other non-team sessions take the app label resource.
     * Teams take the stored team name, fall back to the configured custom title when that is
     * empty, and use the session id only when the result is null.
     */
    private String getTitle(IMMessageImpl message, String senderName) {
        SessionTypeEnum sessionType = message.getSessionType();
        if (sessionType == SessionTypeEnum.P2P) {
            return senderName;
        }
        if (sessionType != SessionTypeEnum.Team && sessionType != SessionTypeEnum.SUPER_TEAM) {
            return this.context.getString(this.context.getApplicationInfo().labelRes);
        }
        String sessionId = message.getSessionId();
        String teamName = sessionType == SessionTypeEnum.Team ? TeamStorage.getTeamName(sessionId) : SuperTeamStorage.getTeamName(sessionId);
        if (TextUtils.isEmpty(teamName)) {
            teamName = getCustomTitle(teamName);
        }
        if (teamName == null) {
            return sessionId;
        }
        return teamName;
    }

    /**
     * Sources are tried in order: provider display name, team nick, super-team nick, the `nick`
     * argument, and finally the raw sender account.
     */
    private String getSenderName(IMMessage message, String nick) {
        UserInfoProvider userInfoProvider = NimClientContext.getOptions().userInfoProvider;
        if (userInfoProvider != null) {
            String displayNameForMessageNotifier = userInfoProvider.getDisplayNameForMessageNotifier(message.getFromAccount(), message.getSessionId(), message.getSessionType());
            if (!TextUtils.isEmpty(displayNameForMessageNotifier)) {
                return displayNameForMessageNotifier;
            }
        }
        if (message.getSessionType() == SessionTypeEnum.Team) {
            TeamMember teamMember = TeamStorage.getTeamMember(message.getSessionId(), message.getFromAccount());
            if (teamMember != null && !TextUtils.isEmpty(teamMember.getTeamNick())) {
                return teamMember.getTeamNick();
            }
        }
        if (message.getSessionType() == SessionTypeEnum.SUPER_TEAM) {
            SuperTeamMember superTeamMember = SuperTeamStorage.getTeamMember(message.getSessionId(), message.getFromAccount());
            if (superTeamMember != null && !TextUtils.isEmpty(superTeamMember.getTeamNick())) {
                return superTeamMember.getTeamNick();
            }
        }
        if (!TextUtils.isEmpty(nick)) {
            return nick;
        }
        return message.getFromAccount();
    }

    private String getCustomTitle(String teamName) {
        StatusBarNotificationConfig statusBarNotificationConfig = NimClientContext.getOptions().statusBarNotificationConfig;
        return (statusBarNotificationConfig == null || TextUtils.isEmpty(statusBarNotificationConfig.customTitleWhenTeamNameEmpty)) ? teamName : statusBarNotificationConfig.customTitleWhenTeamNameEmpty;
    }

    private void applyLed(Notification.Builder builder, StatusBarNotificationConfig statusBarNotificationConfig) {
        builder.setLights(statusBarNotificationConfig.ledARGB, statusBarNotificationConfig.ledOnMs, statusBarNotificationConfig.ledOffMs);
    }

    private void applyAlertOptions(boolean ring, boolean vibrate, StatusBarNotificationConfig statusBarNotificationConfig, Notification.Builder builder) {
        // Example: LED off, vibrate on, ring on with no custom sound gives defaults 4|2|1 = 7.
        // With the LED on, only 2 is set and the custom light values are applied instead.
        boolean isLedEnabled = isLedEnabled(statusBarNotificationConfig);
        // Notification default flags: 1 = sound, 2 = vibrate, 4 = lights
        int defaults = isLedEnabled ? 0 : 4;
        if (vibrate) {
            defaults |= 2;
        }
        if (ring) {
            if (statusBarNotificationConfig.notificationSound != null) {
                // A custom sound replaces the default-sound flag rather than adding to it.
                builder.setSound(Uri.parse(statusBarNotificationConfig.notificationSound));
            } else {
                defaults |= 1;
            }
        }
        builder.setDefaults(defaults);
        if (isLedEnabled) {
            applyLed(builder, statusBarNotificationConfig);
        }
    }

    private boolean isLedEnabled(StatusBarNotificationConfig statusBarNotificationConfig) {
        // A colour of -1, or any non-positive on or off time, turns custom lights off and the
        // system default lights are used.
        return (statusBarNotificationConfig.ledARGB == -1 || statusBarNotificationConfig.ledOnMs <= 0 || statusBarNotificationConfig.ledOffMs <= 0) ? false : true;
    }

    private int getSmallIconId(StatusBarNotificationConfig statusBarNotificationConfig) {
        // A configured id of 0 means use the application's own icon.
        if (statusBarNotificationConfig.notificationSmallIconId == 0) {
            return this.context.getApplicationInfo().icon;
        }
        return statusBarNotificationConfig.notificationSmallIconId;
    }

    private NimStrings getStrings() {
        return NimClientContext.getNimStrings();
    }

    // Ring and vibrate at most once per 1.5 seconds
    private boolean isRateLimited() {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Example: after an alert at 10000 ms, a call at 11000 is limited and leaves the timestamp
        // alone, while a call at 11600 passes and moves it to 11600. The window is measured from
        // the last alert that was allowed.
        if (elapsedRealtime - this.lastNotifyTime < 1500) {
            return true;
        }
        this.lastNotifyTime = elapsedRealtime;
        return false;
    }

    void updateStyle() {
        // Any other value leaves the current style in place, which may still be null.
        switch (this.foldStyle) {
            case ALL:
                this.style = new BadgeNotifier(this.context);
                break;
            case EXPAND:
                this.style = new ExpandNotificationStyle(this.context);
                break;
            case CONTACT:
                this.style = new SessionNotifier(this.context);
                break;
            default:
                break;
        }
    }

    void showNotification(IMMessageImpl message, Map map, String nick, int count, boolean silent) {
        StatusBarNotificationConfig statusBarNotificationConfig = NimClientContext.getOptions().statusBarNotificationConfig;
        if (statusBarNotificationConfig == null || this.style == null) {
            return;
        }
        String senderName = getSenderName((IMMessage) message, nick);
        String title = getTitle(message, senderName);
        // Hidden content swaps the style's title for a fixed literal, so the session name is not
        // shown.
        String contentTitle = statusBarNotificationConfig.hideContent ? "新消息" : this.style.makeTitle(message, count, map, title, statusBarNotificationConfig.titleOnlyShowAppName);
        CharSequence makeSummary = this.style.makeSummary(message, senderName, map, statusBarNotificationConfig.hideContent);
        // Asked for before the early return on a null intent. ExpandNotificationStyle records the
        // id at this point even if nothing is posted.
        int notificationId = this.style.getNotificationId(message);
        CharSequence makeTicker = makeTicker(message, senderName, title);
        int smallIconId = getSmallIconId(statusBarNotificationConfig);
        // Loading the drawable checks that the resource exists. If it throws, the application icon
        // is used instead.
        try {
            this.context.getResources().getDrawable(smallIconId);
        } catch (Throwable unused) {
            smallIconId = this.context.getApplicationInfo().icon;
        }
        long time = message.getTime();
        Bitmap loadLargeIcon = loadLargeIcon(statusBarNotificationConfig, message, map);
        PendingIntent createContentIntent = createContentIntent(map);
        if (createContentIntent == null) {
            return;
        }
        // Evaluated once per notification, since the call also updates the shared timestamp.
        boolean isRateLimited = isRateLimited();
        boolean ring = statusBarNotificationConfig.ring && !isRateLimited;
        boolean vibrate = statusBarNotificationConfig.vibrate && !isRateLimited;
        String channelId = NotificationChannels.getRingVibrateChannelId(this.context);
        // Silent calls, configs with neither ring nor vibrate, and rate-limited calls go to the
        // silent channel. Otherwise ring and vibrate are the config flags, at least one is true,
        // and one of the three alert channels is picked.
        if (!silent && (statusBarNotificationConfig.ring || statusBarNotificationConfig.vibrate) && !isRateLimited) {
            if (ring && vibrate) {
                channelId = NotificationChannels.getRingVibrateChannelId(this.context);
            } else if (ring) {
                channelId = NotificationChannels.getRingChannelId(this.context);
            } else if (vibrate) {
                channelId = NotificationChannels.getVibrateChannelId(this.context);
            }
        } else {
            channelId = NotificationChannels.getSilentChannelId(this.context);
        }
        Notification.Builder builder = new Notification.Builder(this.context, channelId);
        builder.setContentTitle(contentTitle).setContentText(makeSummary).setAutoCancel(true).setContentIntent(createContentIntent).setTicker(makeTicker).setSmallIcon(smallIconId).setWhen(time).setLargeIcon(loadLargeIcon).setColor(statusBarNotificationConfig.notificationColor);
        // Applied on top of the channel for the builder's pre-channel defaults. `silent` clears
        // both sound and vibration here.
        applyAlertOptions(ring && !silent, vibrate && !silent, statusBarNotificationConfig, builder);
        Notification notification = builder.build();
        this.style.onNotificationCreated(notification, count);
        // Posting under the MESSAGE tag with the style's id means a repeated id replaces the
        // earlier notification.
        this.notificationManager.notify(NotificationTag.MESSAGE.getTag(), notificationId, notification);
    }

    void setFoldStyle(NotificationFoldStyle notificationFoldStyle) {
        if (notificationFoldStyle == null) {
            notificationFoldStyle = NotificationFoldStyle.ALL;
        }
        // Setting the current style again is a no-op and leaves posted notifications alone.
        if (notificationFoldStyle == this.foldStyle) {
            return;
        }
        NimClientContext.getOptions().statusBarNotificationConfig.notificationFoldStyle = notificationFoldStyle;
        this.foldStyle = notificationFoldStyle;
        // Must run before `updateStyle`, because only the old style knows which notifications it
        // posted.
        cancelAll();
        updateStyle();
    }

    void cancelAll() {
        NotificationStyle notificationStyle = this.style;
        if (notificationStyle != null) {
            notificationStyle.cancelAll(this.notificationManager);
        }
    }
}

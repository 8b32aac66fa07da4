/*
 * Base for the per-fold-style notification behaviour: subclasses choose ids, titles, summaries,
 * tap intents and cancellation. Shared helpers build the body text for a message and look up the
 * app's display name. The text builder tries sources in a fixed order, and the first non-empty one
 * wins: push content, the app's customization hook, the message text, and finally a per-type
 * template filled with the sender's name.
 */
package com.netease.nimlib.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.netease.nimlib.NimClientContext;
import com.netease.nimlib.sdk.NimStrings;
import com.netease.nimlib.sdk.msg.MessageNotifierCustomization;
import com.netease.nimlib.sdk.msg.MessageNotifierCustomizationCompat;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.message.IMMessageImpl;

import java.util.Map;

public abstract class NotificationStyle {
    /**
     * Used for string resources, package lookups and building pending intents.
     */
    protected Context context;

    public abstract void cancelAll(NotificationManager notificationManager);

    public abstract PendingIntent createContentIntent(Map map);

    public abstract int getNotificationId(IMMessageImpl message);

    public abstract CharSequence makeSummary(IMMessageImpl message, String senderName, Map map, boolean hideContent);

    public abstract String makeTitle(IMMessageImpl message, int count, Map map, String title, boolean titleOnlyShowAppName);

    public abstract void onNotificationCreated(Notification notification, int count);

    public NotificationStyle(Context context) {
        this.context = context;
    }

    protected NimStrings getStrings() {
        return NimClientContext.getNimStrings();
    }

    /**
     * `message` must be non-null, since it is read without a check.
     */
    protected CharSequence makeContent(IMMessageImpl message, String senderName) {
        if (!TextUtils.isEmpty(message.getPushContent())) {
            // The sender prefix is added only for team or super-team sessions that also have
            // `enablePushNick` set. For example, team push content "hi" from "Ann" gives "Ann:
            // hi", while a P2P message gives just "hi".
            if ((message.getSessionType() != SessionTypeEnum.Team && message.getSessionType() != SessionTypeEnum.SUPER_TEAM) || !message.getConfig().enablePushNick) {
                return message.getPushContent();
            }
            return senderName + ": " + message.getPushContent();
        }
        MessageNotifierCustomization messageNotifierCustomization = NimClientContext.getOptions().messageNotifierCustomization;
        if (messageNotifierCustomization != null) {
            // The Compat interface is preferred because it returns a CharSequence, so styled text
            // survives. An empty result falls through to the default text.
            CharSequence makeNotifyContentChars = messageNotifierCustomization instanceof MessageNotifierCustomizationCompat ? ((MessageNotifierCustomizationCompat) messageNotifierCustomization).makeNotifyContentChars(senderName, message) : messageNotifierCustomization.makeNotifyContent(senderName, message);
            if (!TextUtils.isEmpty(makeNotifyContentChars)) {
                return makeNotifyContentChars;
            }
        }
        // Text messages, or any message with non-empty content, show the content itself. Team and
        // super-team sessions prefix it with "sender: ".
        if (message.getMsgType() == MsgTypeEnum.text || !TextUtils.isEmpty(message.getContent())) {
            return (message.getSessionType() == SessionTypeEnum.Team || message.getSessionType() == SessionTypeEnum.SUPER_TEAM) ? senderName + ": " + message.getContent() : message.getContent();
        }
        // Only reached for non-text messages with empty content. Each template gets the sender
        // name as its format argument.
        switch (message.getMsgType()) {
            case file:
                return String.format(getStrings().status_bar_file_message, senderName);
            case image:
                return String.format(getStrings().status_bar_image_message, senderName);
            case audio:
                return String.format(getStrings().status_bar_audio_message, senderName);
            case video:
                return String.format(getStrings().status_bar_video_message, senderName);
            case location:
                return String.format(getStrings().status_bar_location_message, senderName);
            case notification:
                return String.format(getStrings().status_bar_notification_message, senderName);
            case custom:
                return String.format(getStrings().status_bar_custom_message, senderName);
            case avchat:
                return String.format(getStrings().status_bar_avchat_message, senderName);
            case tip:
                return String.format(getStrings().status_bar_tip_message, senderName);
            default:
                return String.format(getStrings().status_bar_unsupported_message, senderName);
        }
    }

    protected String getAppName() {
        String str;
        // A labelRes of 0 means there is no label resource, so the label is asked from the
        // PackageManager instead.
        if (this.context.getApplicationInfo().labelRes == 0) {
            PackageManager packageManager = this.context.getPackageManager();
            ApplicationInfo applicationInfo = null;
            try {
                applicationInfo = packageManager.getApplicationInfo(this.context.getApplicationInfo().packageName, 0);
            } catch (PackageManager.NameNotFoundException unused) {
            }
            // If the package lookup fails, the app name becomes the empty string.
            str = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "");
        } else {
            str = this.context.getString(this.context.getApplicationInfo().labelRes);
        }
        return str;
    }
}

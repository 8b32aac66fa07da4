/*
 * Supplies a notification style that folds all messages into one notification: every message gets
 * id 0, the content intent carries all items, and the summary and title switch between a
 * one-sender form and a many-message form by the size of the map. After a notification is built,
 * the item count is passed through reflection to a setMessageCount method on the notification's
 * extraNotification field. Whether that call works is remembered.
 */
package com.netease.nimlib.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.netease.nimlib.message.IMMessageImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

public class BadgeNotifier extends NotificationStyle {
    /**
     * Null until the reflective call is first tried, then true or false; once false, the call is
     * never tried again.
     */
    private Boolean hasExtraCount = null;

    public BadgeNotifier(Context context) {
        super(context);
    }

    @Override
    public int getNotificationId(IMMessageImpl msg) {
        return 0;
    }

    @Override
    public PendingIntent createContentIntent(Map itemMap) {
        Intent notifyIntent = new Intent();
        notifyIntent.setComponent(NotificationComponents.getComponentName());
        notifyIntent.putExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT", new ArrayList(itemMap.values()));
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
        notifyIntent.setAction(Intent.ACTION_VIEW);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code is fixed per tag and FLAG_CANCEL_CURRENT replaces any earlier intent,
        // so only the latest item list is delivered.
        return PendingIntent.getActivity(context, NotificationTag.MESSAGE.getOrdinal(), notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    public CharSequence makeSummary(IMMessageImpl msg, String nickname, Map msgList, boolean showDetail) {
        if (msgList == null) {
            return "";
        }
        // With one entry, showDetail true picks the hidden-content string and false the message
        // text; with more entries, the count is formatted into the multi-message string.
        return msgList.size() == 1 ? (showDetail ? getStrings().status_bar_hidden_message_content : makeContent(msg, nickname)) : String.format(getStrings().status_bar_multi_messages_incoming, msgList.size());
    }

    @Override
    public String makeTitle(IMMessageImpl msg, int messageCount, Map msgList, String nickname, boolean showDetail) {
        String title;
        if (msgList != null && msgList.size() == 1 && !showDetail) {
            title = nickname;
            // Counts above 99 are capped, e.g. 150 becomes Name(99); a count of 1 adds no suffix.
            messageCount = messageCount <= 99 ? messageCount : 99;
            if (messageCount > 1) {
                title += "(";
                title += messageCount;
                title += ")";
            }
        } else {
            title = getAppName();
        }
        return title;
    }

    @Override
    public void onNotificationCreated(Notification n, int itemCount) {
        if (hasExtraCount == null || hasExtraCount) {
            try {
                Field fExtraNotification = n.getClass().getDeclaredField("extraNotification");
                Object objExtraNotification = fExtraNotification.get(n);
                Method methodSetMessageCount = objExtraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
                methodSetMessageCount.invoke(objExtraNotification, itemCount);
                hasExtraCount = true;
            } catch (Exception e) {
                hasExtraCount = false;
            }
        }
    }

    @Override
    public void cancelAll(NotificationManager nm) {
        // Id 0 matches getNotificationId, so this removes the single shared notification.
        nm.cancel(NotificationTag.MESSAGE.getTag(), 0);
    }
}

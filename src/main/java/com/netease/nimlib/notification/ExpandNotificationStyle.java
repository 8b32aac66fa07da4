/*
 * One notification per message, each under its own id taken from the message's server id. Every id
 * handed out is remembered in a set so `cancelAll` can cancel each one under the MESSAGE tag and
 * then forget it. A tap opens the notification component with just the first message from the map,
 * and the pending intent's request code matches the notification id.
 */
package com.netease.nimlib.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.netease.nimlib.message.IMMessageImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class ExpandNotificationStyle extends NotificationStyle {
    /**
     * Ids given out by `getNotificationId` and not yet cancelled. Duplicate ids collapse into one
     * entry.
     */
    private HashSet notificationIds = new HashSet();

    public ExpandNotificationStyle(Context context) {
        super(context);
    }

    /**
     * The long server id is cut to its low 32 bits and made non-negative. For example, 5 and
     * 4294967301 both give 5, and a null message gives 0.
     */
    private int toNotificationId(IMMessageImpl message) {
        return message != null ? Math.abs((int) message.getServerId()) : 0;
    }

    @Override // com.netease.nimlib.notification.NotificationStyle
    public int getNotificationId(IMMessageImpl message) {
        // Recording the id here is what lets `cancelAll` reach this notification later.
        int notificationId = toNotificationId(message);
        this.notificationIds.add(Integer.valueOf(notificationId));
        return notificationId;
    }

    @Override // com.netease.nimlib.notification.NotificationStyle
    public PendingIntent createContentIntent(Map map) {
        IMMessageImpl message;
        Intent intent = new Intent();
        intent.setComponent(NotificationComponents.getComponentName());
        if (map == null || map.size() <= 0) {
            message = null;
        } else {
            // Only the first value the map's iterator yields is sent, wrapped in a one-element
            // list.
            message = (IMMessageImpl) map.values().toArray()[0];
            ArrayList arrayList = new ArrayList();
            arrayList.add(message);
            intent.putExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT", arrayList);
        }
        intent.addFlags(603979776);
        intent.setAction("android.intent.action.VIEW");
        intent.addFlags(268435456);
        // Using the notification id as the request code gives each message its own pending intent
        // instead of reusing one. An empty or null map gives request code 0.
        return PendingIntent.getActivity(this.context, toNotificationId(message), intent, 134217728);
    }

    @Override // com.netease.nimlib.notification.NotificationStyle
    public CharSequence makeSummary(IMMessageImpl message, String senderName, Map map, boolean hideContent) {
        return hideContent ? getStrings().status_bar_hidden_message_content : makeContent(message, senderName);
    }

    @Override // com.netease.nimlib.notification.NotificationStyle
    public String makeTitle(IMMessageImpl message, int count, Map map, String title, boolean titleOnlyShowAppName) {
        if (titleOnlyShowAppName) {
            return getAppName();
        }
        return title;
    }

    @Override // com.netease.nimlib.notification.NotificationStyle
    public void onNotificationCreated(Notification notification, int count) {
    }

    @Override // com.netease.nimlib.notification.NotificationStyle
    public void cancelAll(NotificationManager notificationManager) {
        // Removing through the iterator while cancelling leaves the set empty afterwards, so a
        // second call does nothing.
        Iterator it = this.notificationIds.iterator();
        while (it.hasNext()) {
            notificationManager.cancel(NotificationTag.MESSAGE.getTag(), ((Integer) it.next()).intValue());
            it.remove();
        }
    }
}

/*
 * Supplies a notification style with one notification per session. sessionCounts maps a "type|id"
 * key to an int pair of notification id and message count. getNotificationId creates or bumps that
 * entry, makeTitle reads the count, and cancelAll cancels each stored id and empties the map. The
 * content intent opens with only one message, and its request code comes from that message's
 * server id.
 */
package com.netease.nimlib.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.netease.nimlib.message.IMMessageImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class SessionNotifier extends NotificationStyle {
    /**
     * Values are int[2]: index 0 is the notification id, index 1 the number of getNotificationId
     * calls for that session.
     */
    private HashMap sessionCounts = new HashMap();
    public SessionNotifier(Context context) {
        super(context);
    }

    private int notificationId(IMMessageImpl msg) {
        // The server id is cast to int and made non-negative; the result is 0 when there is no
        // message.
        return msg != null ? Math.abs((int) msg.getServerId()) : 0;
    }

    private String sessionKey(IMMessageImpl msg) {
        return String.format("%s|%s", msg.getSessionType(), msg.getSessionId());
    }

    @Override
    public int getNotificationId(IMMessageImpl msg) {
        String key = sessionKey(msg);
        int[] count = (int[]) sessionCounts.get(key);
        if (count == null) {
            int n = sessionCounts.size();
            // A new session takes the current map size as its id, so the first session gets 0 and
            // the second gets 1, each starting with a count of 1.
            sessionCounts.put(key, new int[]{n, 1});
            return n;
        }
        count[1]++;
        return count[0];
    }

    @Override
    public PendingIntent createContentIntent(Map itemMap) {
        Intent notifyIntent = new Intent();
        notifyIntent.setComponent(NotificationComponents.getComponentName());

        IMMessageImpl msg = null;
        if (itemMap != null && itemMap.size() > 0) {
            // Only the first value in the map's iteration order is sent.
            msg = (IMMessageImpl) itemMap.values().toArray()[0];

            ArrayList list = new ArrayList();
            list.add(msg);
            notifyIntent.putExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT", list);
        }

        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notifyIntent.setAction(Intent.ACTION_VIEW);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request codes differ per message, and FLAG_UPDATE_CURRENT refreshes the extras of an
        // intent with the same code.
        return PendingIntent.getActivity(context, notificationId(msg), notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public CharSequence makeSummary(IMMessageImpl msg, String nickname, Map msgList, boolean showDetail) {
        // The message map is not used, since each notification holds one session.
        return showDetail ? getStrings().status_bar_hidden_message_content : makeContent(msg, nickname);
    }

    @Override
    public String makeTitle(IMMessageImpl msg, int messageCount, Map msgList, String nickname, boolean showDetail) {
        if (msg != null && !showDetail) {
            String title = nickname;
            String key = sessionKey(msg);
            int[] counts = (int[]) sessionCounts.get(key);
            if (counts != null && counts[1] > 0) {
                // The shown count is the stored count plus one, e.g. a stored 3 gives Name(4).
                title = String.format(Locale.getDefault(), "%s(%d)", nickname, counts[1] + 1);
            }
            return title;
        }
        return getAppName();
    }

    @Override
    public void onNotificationCreated(Notification n, int itemCount) {
    }

    @Override
    public void cancelAll(NotificationManager nm) {
        for (Iterator itr = sessionCounts.values().iterator(); itr.hasNext();){
            int[] item = (int[])itr.next();
            nm.cancel(NotificationTag.MESSAGE.getTag(), item[0]);
            // Removing entries while cancelling means the next new session again gets id 0.
            itr.remove();
        }
    }
}

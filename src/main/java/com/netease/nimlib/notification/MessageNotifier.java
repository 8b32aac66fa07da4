package com.netease.nimlib.notification;

import com.netease.nimlib.NimClientContext;
import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.message.MessageUtil;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.team.cache.TeamMessageMuteChecker;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows received messages in the status bar (StatusBarNotifier), when the SDK options have a
 * StatusBarNotificationConfig. It counts the messages shown since the SDK's start and keeps the
 * last of each session; messages of teams this account muted (TeamMessageMuteChecker) are left out.
 */
public class MessageNotifier {

    private static StatusBarNotifier notifier;
    private static SDKOptions options;
    /**
     * The last shown message of each session id. An updated session keeps its first insertion
     * position.
     */
    private static final Map<String, IMMessageImpl> sessions = new LinkedHashMap<>();
    private static int count;

    /** The messages, in time order, under the sender's name the server gave. */
    public static synchronized void notifyMessages(List<IMMessageImpl> messages, String nick) {
        if (NimClientContext.getOptions().statusBarNotificationConfig == null) {
            return;
        }
        // Options are compared by identity. New SDK options start a fresh notifier, session map
        // and count.
        if (notifier == null || options != NimClientContext.getOptions()) {
            options = NimClientContext.getOptions();
            notifier = new StatusBarNotifier();
            sessions.clear();
            count = 0;
        }
        IMMessageImpl last = null;
        for (IMMessageImpl message : messages) {
            if (!TeamMessageMuteChecker.isMessageMuted(message)) {
                sessions.put(MessageUtil.buildSessionId(message.getSessionType(), message.getSessionId()), message);
                // Counts across calls: two messages in one session and one in another give count 3
                // and two sessions.
                count++;
                last = message;
            }
        }
        if (last != null) {
            // Passes a copy, so later calls do not change the map the notifier holds.
            notifier.showNotification(last, new LinkedHashMap<>(sessions), nick, count, false);
        }
    }
}

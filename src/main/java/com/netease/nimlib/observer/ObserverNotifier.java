/*
 * Forwards message-layer events to EventDispatcher topics named "<observer interface simple
 * name>/<observe method>", with one public method per topic. Most methods post their argument as
 * given. notifyRecentContact wraps a single contact in a one-element list. notifyMessagesChanged
 * instead posts one event per message.
 */
package com.netease.nimlib.observer;

import com.netease.nimlib.sdk.msg.MsgServiceObserver;
import com.netease.nimlib.sdk.msg.model.BroadcastMessage;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.passthrough.PassthroughServiceObserver;
import com.netease.nimlib.sdk.passthrough.model.PassthroughNotifyData;
import com.netease.nimlib.sdk.robot.RobotServiceObserver;
import com.netease.nimlib.sdk.robot.model.RobotChangedNotify;
import com.netease.nimlib.service.EventDispatcher;

import java.util.Collections;
import java.util.List;

/**
 * Tells the app's observers (MsgServiceObserver, PassthroughServiceObserver, RobotServiceObserver)
 * what the message handlers took from the server.
 */
public class ObserverNotifier {

    public static void notifyIncomingMessages(List messages) {
        post(MsgServiceObserver.class, "observeReceiveMessage", messages);
    }

    public static void notifyRecentContact(RecentContact recentContact) {
        // Reuses the list topic, so observers of observeRecentContact get a list whether one
        // contact changed or several did.
        notifyRecentContacts(Collections.singletonList(recentContact));
    }

    /** Each message in turn, to the observers of a message's changes. */
    public static void notifyMessagesChanged(List<? extends IMMessage> messages) {
        // An empty list posts nothing. Observers of observeMsgStatus receive single messages, not
        // lists, for example three posts for three messages.
        for (IMMessage message : messages) {
            post(MsgServiceObserver.class, "observeMsgStatus", message);
        }
    }

    public static void notifyRecentContacts(List recentContacts) {
        post(MsgServiceObserver.class, "observeRecentContact", recentContacts);
    }

    public static void notifyRoamContacts(List recentContacts) {
        post(MsgServiceObserver.class, "observeRoamContacts", recentContacts);
    }

    public static void notifyRoamMsgHasMore(List options) {
        post(MsgServiceObserver.class, "observeRoamMsgHasMore", options);
    }

    public static void notifyMessageReceipts(List receipts) {
        post(MsgServiceObserver.class, "observeMessageReceipt", receipts);
    }

    public static void notifyBroadcastMessage(BroadcastMessage message) {
        post(MsgServiceObserver.class, "observeBroadcastMessage", message);
    }

    public static void notifyMessageDeleted(IMMessage message) {
        post(MsgServiceObserver.class, "observeDeleteMsgSelf", message);
    }

    public static void notifyPassthrough(PassthroughNotifyData data) {
        post(PassthroughServiceObserver.class, "observePassthroughNotify", data);
    }

    public static void notifyRobotChanged(RobotChangedNotify notify) {
        post(RobotServiceObserver.class, "observeRobotChangedNotify", notify);
    }

    private static void post(Class<?> observerInterface, String method, Object event) {
        // The topic, for example "MsgServiceObserver/observeReceiveMessage", must match the
        // interface simple name and method name exactly, as the observer proxy builds them.
        EventDispatcher.post(observerInterface.getSimpleName() + "/" + method, event);
    }
}

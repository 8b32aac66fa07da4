/*
 * Publishes audio/video chat events through EventDispatcher, keyed by the AVChatObserver simple
 * name plus an observe-method suffix, for example "AVChatObserver/observeHangUpNotification". Each
 * method posts its argument unchanged and holds no state.
 */
package com.netease.nimlib.avchat.observer;

import com.netease.nimlib.avchat.AVChatObserver;
import com.netease.nimlib.service.EventDispatcher;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatOnlineAckEvent;

import java.util.Map;

public class AVChatObserverNotifier {

    /**
     * Keys are built from plain strings, so renaming AVChatObserver or editing a suffix changes
     * the key under which the event is posted.
     */
    public static void notifyHangUp(AVChatCommonEvent avChatEvent) {
        EventDispatcher.post(
                AVChatObserver.class.getSimpleName() + "/observeHangUpNotification",
                avChatEvent);
    }

    public static void notifyCalleeAck(AVChatCalleeAckEvent calleeAckEvent) {
        EventDispatcher.post(
                AVChatObserver.class.getSimpleName() + "/observeCalleeAckNotification",
                calleeAckEvent);
    }

    public static void notifyControl(AVChatControlEvent event) {
        EventDispatcher.post(
                AVChatObserver.class.getSimpleName() + "/observeControlNotification", event);
    }

    public static void notifyOnlineAck(AVChatOnlineAckEvent onlineAckEvent) {
        EventDispatcher.post(
                AVChatObserver.class.getSimpleName() + "/observeOnlineAckNotification", onlineAckEvent);
    }

    public static void notifyUserAccountUidMapping(Map result){
        EventDispatcher.post(
                AVChatObserver.class.getSimpleName() + "/observeUserAccountUidMappingNotification", result);
    }
}

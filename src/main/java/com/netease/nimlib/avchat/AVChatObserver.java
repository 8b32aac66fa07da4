/*
 * Declares one registration method per call event kind, covering online ack, callee ack, control,
 * hang-up and account-to-uid mapping, each taking an Observer and a register flag.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.sdk.Observer;

@com.netease.nimlib.observer.ObserverInterface
public interface AVChatObserver {
    void observeOnlineAckNotification(Observer observer, boolean register);

    void observeCalleeAckNotification(Observer observer, boolean register);

    void observeControlNotification(Observer observer, boolean register);

    void observeHangUpNotification(Observer observer, boolean register);

    void observeUserAccountUidMappingNotification(Observer observer, boolean register);
}

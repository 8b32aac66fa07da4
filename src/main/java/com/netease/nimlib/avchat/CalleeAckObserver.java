/*
 * Reacts to the callee's answer to an outgoing call. The pending timeout for that chat id is
 * cancelled whatever the answer. The session is dropped when the event is anything but
 * CALLEE_ACK_AGREE. Then the same event is passed to the manager's callee-ack observer list.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;

class CalleeAckObserver implements Observer {
    final AVChatManagerImpl manager;

    CalleeAckObserver(AVChatManagerImpl manager) {
        this.manager = manager;
    }

    public void onCalleeAck(AVChatCalleeAckEvent calleeAckEvent) {
        boolean agree = calleeAckEvent.getEvent() == AVChatEventType.CALLEE_ACK_AGREE;
        Logger.info("AVChatManager", agree ? "callee agree" : "callee not agree");

        manager.removeTimeout(calleeAckEvent.getChatId());

        if (!agree) {
            manager.removeSession(calleeAckEvent.getChatId());
        }

        manager.notifyObservers(manager.calleeAckObservers, calleeAckEvent);
        Logger.info("AVChatManager", "received callee ack " + (agree ? "agree" : "reject"));
    }

    @Override
    public void onEvent(Object o) {
        onCalleeAck((AVChatCalleeAckEvent) o);
    }
}

/*
 * Handles an online-client ack event for a call. The session for its chat id is removed whether
 * the ack agrees or rejects, and the online-ack observers get the event. A log line then records
 * the client type and whether the event was CALLEE_ONLINE_CLIENT_ACK_AGREE; any other value is
 * logged as a reject.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.model.AVChatOnlineAckEvent;

class OnlineAckObserver implements Observer {
    final AVChatManagerImpl manager;

    OnlineAckObserver(AVChatManagerImpl manager) {
        this.manager = manager;
    }

    @Override
    public void onEvent(Object o) {
        onOnlineClientAck((AVChatOnlineAckEvent) o);
    }

    public void onOnlineClientAck(AVChatOnlineAckEvent onlineAckEvent) {
        manager.removeSession(onlineAckEvent.getChatId());
        manager.notifyObservers(manager.onlineAckObservers, onlineAckEvent);
        StringBuilder sb = new StringBuilder();
        sb.append("received online client ");
        sb.append(onlineAckEvent.getClientType());
        sb.append(" ack ");
        sb.append(onlineAckEvent.getEvent() == AVChatEventType.CALLEE_ONLINE_CLIENT_ACK_AGREE ? "agree" : "reject");
        Logger.info("AVChatManager", sb.toString());
    }
}

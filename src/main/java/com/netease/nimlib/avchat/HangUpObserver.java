/*
 * Handles a remote hang-up notification. The session for the event's chat id is removed first, and
 * then the manager's hang-up observers get the same event, so they run after the session is gone.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;

class HangUpObserver implements Observer {
    final AVChatManagerImpl manager;

    HangUpObserver(AVChatManagerImpl manager) {
        this.manager = manager;
    }

    public void onHangUpEvent(AVChatCommonEvent event) {
        manager.removeSession(event.getChatId());
        manager.notifyObservers(manager.hangUpObservers, event);
        Logger.info("AVChatManager", "received hang up notification");
    }

    @Override
    public void onEvent(Object o) {
        onHangUpEvent((AVChatCommonEvent) o);
    }
}

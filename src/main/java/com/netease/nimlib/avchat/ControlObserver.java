/*
 * Dispatches incoming control notifications for a chat. Command 9 is turned into a synthetic
 * CALLEE_ACK_BUSY callee-ack event, built from the notification's chat id, account and chat type;
 * it goes to each callee-ack observer, and then the session is removed. Every other command goes
 * to the control observers unchanged.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;

import java.util.List;

class ControlObserver implements Observer {
    final AVChatManagerImpl manager;

    ControlObserver(AVChatManagerImpl manager) {
        this.manager = manager;
    }

    public void onControlEvent(AVChatControlEvent controlEvent) {
        Logger.info("AVChatManager", "received control notification " + controlEvent.getControlCommand());
        if (controlEvent.getControlCommand() == 9) {
            // Observers are called directly here rather than through notifyObservers. A fresh
            // AVChatDataImpl and event are built for each observer.
            for (Observer observer : (List<Observer>) manager.calleeAckObservers) {
                observer.onEvent(new AVChatCalleeAckEvent(AVChatEventType.CALLEE_ACK_BUSY, new AVChatDataImpl(controlEvent.getChatId(), controlEvent.getAccount(), controlEvent
                    .getChatType())));
            }
            manager.removeSession(controlEvent.getChatId());
            Logger.info("AVChatManager", " callee busy");
        } else {
            manager.notifyObservers(manager.controlObservers, controlEvent);
        }
    }

    @Override
    public void onEvent(Object o) {
        onControlEvent((AVChatControlEvent) o);
    }
}

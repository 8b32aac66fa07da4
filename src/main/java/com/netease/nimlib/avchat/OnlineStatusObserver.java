/*
 * Watches login status changes and calls manager.forceInterrupt whenever the new status reports
 * wontAutoLogin; other status changes are ignored.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;

class OnlineStatusObserver implements Observer {
    final AVChatManagerImpl manager;

    OnlineStatusObserver(AVChatManagerImpl manager) {
        this.manager = manager;
    }

    @Override
    public void onEvent(Object o) {
        onStatusChanged((StatusCode) o);
    }

    public void onStatusChanged(StatusCode statusCode) {
        if (statusCode.wontAutoLogin()) {
            Logger.info("AVChatManager", "received kick out");
            manager.forceInterrupt();
        }
    }
}

/*
 * Relays the outcome of a control-command request to the caller's AVChatCallback and logs it.
 * Success reports a null value, a failure passes the server code through unchanged, and exceptions
 * are forwarded as they are. Unlike the call and join callbacks, it touches no session or
 * pending-request state.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.avchat.AVChatCallback;

class ControlCommandCallback implements RequestCallback {
    final AVChatManagerImpl manager;
    final AVChatCallback callback;

    ControlCommandCallback(AVChatManagerImpl manager, AVChatCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    public void onControlResult(Void aVoid) {
        manager.callbackSuccess(callback, null);
        Logger.info("AVChatManager", "sendControlCommand request success");
    }

    @Override
    public void onSuccess(Object o) {
        onControlResult((Void) o);
    }

    @Override
    public void onFailed(int i) {
        manager.callbackFailed(callback, i);
        Logger.info("AVChatManager", "sendControlCommand request failed, code=" + i);
    }

    @Override
    public void onException(Throwable throwable) {
        manager.callbackException(callback, throwable);
        Logger.info("AVChatManager", "sendControlCommand request throws exception, e=" + throwable.getMessage());
    }
}

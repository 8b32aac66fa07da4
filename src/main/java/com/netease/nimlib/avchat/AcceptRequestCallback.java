/*
 * Handles the server's answer to accepting an incoming call and turns it into a result on the
 * caller's AVChatCallback. On success it asks the manager to make callInfo the current chat and
 * then to join the media channel. Only when both steps succeed does the callback get success.
 * Request failures, exceptions and a failed channel join all remove the session for chatId before
 * reporting; a refused setCurrentChat reports without removing it.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.avchat.AVChatCallback;

class AcceptRequestCallback implements RequestCallback {
    final AVChatManagerImpl manager;
    final AVChatCallback callback;
    /**
     * Kept apart from callInfo so the session can still be removed on failure or exception, before
     * any chat was made current.
     */
    final long chatId;
    final AVChatDataImpl callInfo;

    AcceptRequestCallback(AVChatManagerImpl manager, AVChatDataImpl callInfo, AVChatCallback callback, long chatId) {
        this.manager = manager;
        this.callInfo = callInfo;
        this.callback = callback;
        this.chatId = chatId;
    }

    public void onAcceptResult(Void aVoid) {
        // Code 9 is reported when the setCurrentChat check on callInfo fails; a failed channel join
        // reports -1 and tears down the chat.
        if (manager.setCurrentChat(callInfo)) {
            boolean joinChannelRet = manager.joinChannel();
            Logger.info("AVChatManager", "joinChannel " + joinChannelRet);
            if (joinChannelRet) {
                manager.callbackSuccess(callback, null);
                Logger.info("AVChatManager", "accept success");
            } else {
                manager.removeSession(chatId);
                manager.callbackFailed(callback, -1);
                Logger.info("AVChatManager", "accept failed");
            }
        } else {
            manager.callbackFailed(callback, 9);
            Logger.error("AVChatManager", "accept2 chat failed!");
        }
    }

    @Override
    public void onSuccess(Object o) {
        // onAcceptResult never reads its argument, so whatever the request delivers is not used.
        onAcceptResult((Void) o);
    }

    @Override
    public void onFailed(int i) {
        manager.removeSession(chatId);
        manager.callbackFailed(callback, i);
        Logger.info("AVChatManager", "accept failed " + i);
    }

    @Override
    public void onException(Throwable throwable) {
        manager.removeSession(chatId);
        manager.callbackException(callback, throwable);
        Logger.info("AVChatManager", "accept exception " + throwable.getMessage());
    }
}

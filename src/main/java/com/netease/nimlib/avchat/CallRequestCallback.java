/*
 * Completes an outgoing call once the server returns the call's chat data. manager.callFuture acts
 * as a shared marker that the call is still pending: each failure, exception or handled success
 * clears it, and a success arriving after it was already cleared is only logged. On a usable
 * result the chat becomes current, gets the requested type and peer account, and the channel is
 * joined. Only after that are remote observers registered, keep-calling scheduled and a timeout
 * armed for the chat id, and then the caller sees success.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;

class CallRequestCallback implements RequestCallback {
    final AVChatManagerImpl manager;
    final AVChatCallback callback;
    final AVChatType chatType;
    final String account;

    CallRequestCallback(AVChatManagerImpl manager, AVChatCallback callback, AVChatType chatType, String account) {
        this.manager = manager;
        this.callback = callback;
        this.chatType = chatType;
        this.account = account;
    }

    public void onCallInfoReady(AVChatDataImpl avChatData) {
        String log;
        Logger.info("AVChatManager", "call2 onSuccess");
        // Something cleared callFuture before this reply came (the log treats it as a hang-up), so
        // the callback is never invoked on this path.
        if (manager.callFuture == null) {
            log = "User has hangup";
        } else {
            manager.callFuture = null;
            // A null result still clears callFuture but reaches the callback with nothing; only
            // the log records it.
            if (avChatData == null) {
                log = "call2 onSuccess，but info is null";
            } else if (manager.setCurrentChat(avChatData)) {
                // Type and account are stamped on the chat data only after setCurrentChat accepts
                // it, and before the channel is joined.
                avChatData.setChatType(chatType);
                avChatData.setAccount(account);
                boolean joinChannelRet = manager.joinChannel();
                Logger.info("AVChatManager", "joinChannel " + joinChannelRet);
                if (joinChannelRet) {
                    manager.registerRemoteObservers(true);
                    manager.scheduleKeepCalling();
                    manager.addTimeoutTask(avChatData.getChatId());
                    manager.callbackSuccess(callback, avChatData);
                    log = "call success";
                } else {
                    manager.removeSession(avChatData.getChatId());
                    manager.callbackFailed(callback, -1);
                    log = "call startEngine failed";
                }
            } else {
                // Code 9 is reported to the callback when the setCurrentChat check on the chat data
                // fails.
                manager.callbackFailed(callback, 9);
                log = "call2 failed，busy";
            }
        }
        Logger.info("AVChatManager", log);
    }

    @Override
    public void onSuccess(Object o) {
        onCallInfoReady((AVChatDataImpl) o);
    }

    @Override
    public void onFailed(int i) {
        manager.callFuture = null;
        manager.callbackFailed(callback, i);
        Logger.info("AVChatManager", "call failed " + i);
    }

    @Override
    public void onException(Throwable throwable) {
        manager.callFuture = null;
        manager.callbackException(callback, throwable);
        Logger.info("AVChatManager", "call ex " + throwable.getMessage());
    }
}

/*
 * Completes a request to join a room once the server returns the room's chat data.
 * manager.joinFuture marks a join still in progress: failures, exceptions and a handled success
 * clear it, and a success arriving after it was cleared is only logged as the user having left. On
 * success the data becomes the current chat and gets the requested type, and the channel is
 * joined. Only then are remote observers registered and the caller told.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;

class JoinRoomCallback implements RequestCallback {
    final AVChatManagerImpl manager;
    final AVChatCallback callback;
    final AVChatType chatType;
    final String account;

    JoinRoomCallback(AVChatManagerImpl manager, AVChatCallback callback, AVChatType chatType, String account) {
        this.manager = manager;
        this.callback = callback;
        this.chatType = chatType;
        this.account = account;
    }

    public void onJoinRoomResult(AVChatDataImpl avChatData) {
        String log;
        Logger.info("AVChatManager", "joinRoom2 onSuccess");
        if (manager.joinFuture != null) {
            manager.joinFuture = null;
            if (manager.setCurrentChat(avChatData)) {
                avChatData.setChatType(chatType);
                // Unlike the outgoing-call path, the account passed in is stored as the session
                // id, not as the account.
                avChatData.setSessionId(account);
                // No keep-calling or timeout task is scheduled here, unlike the one-to-one call
                // callback.
                if (manager.joinChannel()) {
                    manager.registerRemoteObservers(true);
                    manager.callbackSuccess(callback, avChatData);
                    log = "joinRoom2 success";
                } else {
                    manager.removeSession(avChatData.getChatId());
                    manager.callbackFailed(callback, -1);
                    log = "joinRoom2 failed";
                }
            } else {
                // Code 9 is reported when the setCurrentChat check fails; a failed channel join
                // reports -1.
                manager.callbackFailed(callback, 9);
                log = "joinRoom2 failed";
            }
        } else {
            log = "User has leave room";
        }
        Logger.info("AVChatManager", log);
    }

    @Override
    public void onSuccess(Object o) {
        onJoinRoomResult((AVChatDataImpl) o);
    }

    @Override
    public void onFailed(int i) {
        manager.joinFuture = null;
        manager.callbackFailed(callback, i);
        Logger.info("AVChatManager", "joinRoom2 failed " + i);
    }

    @Override
    public void onException(Throwable throwable) {
        manager.joinFuture = null;
        manager.callbackException(callback, throwable);
        Logger.error("AVChatManager", "joinRoom2 failed " + throwable.getMessage());
    }
}

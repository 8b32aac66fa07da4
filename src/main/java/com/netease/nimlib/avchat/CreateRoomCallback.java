/*
 * Adapts the room-creation request result to the caller's AVChatCallback. A successful result is
 * cast to ChannelInfoImpl and passed on as the success value, while failure codes and exceptions
 * are forwarded unchanged. No session, pending-request or channel state is touched here, so
 * nothing in this path joins the room.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.avchat.AVChatCallback;

class CreateRoomCallback implements RequestCallback {
    final AVChatManagerImpl manager;
    final AVChatCallback callback;

    CreateRoomCallback(AVChatManagerImpl manager, AVChatCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    public void onRoomInfoResult(ChannelInfoImpl channelInfo) {
        manager.callbackSuccess(callback, channelInfo);
    }

    @Override
    public void onSuccess(Object o) {
        onRoomInfoResult((ChannelInfoImpl) o);
    }

    @Override
    public void onFailed(int i) {
        manager.callbackFailed(callback, i);
    }

    @Override
    public void onException(Throwable throwable) {
        manager.callbackException(callback, throwable);
    }
}

/*
 * Receives the RTC engine's room-server result and posts it as a RoomServerResultTask on the
 * manager's main handler, so the user callback runs there. If mainHandler is null, the result is
 * dropped.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.sdk.avchat.AVChatRoomServerCallback;
import com.netease.nrtc.engine.rawapi.IRtcRoomServerHandler;

class RoomServerResultHandler implements IRtcRoomServerHandler {
    final AVChatManagerImpl manager;
    final AVChatRoomServerCallback callback;

    RoomServerResultHandler(AVChatManagerImpl manager, AVChatRoomServerCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onResult(int code, String message) {
        if (manager.mainHandler != null) {
            manager.mainHandler.post(new RoomServerResultTask(this, code, message));
        }
    }
}

/*
 * Polls uid-to-account mappings. While manager.channelMembers is non-empty, it queries them for
 * the current session id and reposts itself after 1000 ms; an empty list ends the loop.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.sdk.NIMClient;

class PendingCallTask implements Runnable {
    final AVChatManagerImpl manager;

    PendingCallTask(AVChatManagerImpl manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.channelMembers.size() == 0) {
            return;
        }

        NIMClient.getService(AVChatService.class).queryUserAccountUidMapping(manager.chatInfo.getSessionId(), manager.channelMembers);
        manager.mainHandler.postDelayed(this, 1000L);
    }
}

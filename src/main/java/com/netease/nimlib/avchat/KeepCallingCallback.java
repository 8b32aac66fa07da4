/*
 * Handles the reply to a keep-calling notification and decides whether to send another. A reply
 * with items replaces the current chat's user list and reposts the manager's keepCallingTask after
 * 5000 ms. An empty reply cancels any queued keepCallingTask, which ends the cycle. Failures and
 * exceptions do nothing, so nothing is reposted and the cycle stops there as well.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.sdk.RequestCallback;

class KeepCallingCallback implements RequestCallback {
    final AVChatManagerImpl manager;

    KeepCallingCallback(AVChatManagerImpl manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(Object o) {
        onKeepCallingResponse((SerializableItemList) o);
    }

    @Override
    public void onFailed(int i) {

    }

    @Override
    public void onException(Throwable throwable) {

    }

    public void onKeepCallingResponse(SerializableItemList itemList) {
        // Nothing is done when checkChatExists returns false for the current chat.
        if (manager.checkChatExists(null, "current chat info is null when send keep calling notify has response")) {
            if (itemList.hasItems()) {
                manager.chatInfo.setUserList(itemList.getItems());
                manager.mainHandler.postDelayed(manager.keepCallingTask, 5000);
            } else {
                manager.mainHandler.removeCallbacks(manager.keepCallingTask);
            }
        }
    }
}

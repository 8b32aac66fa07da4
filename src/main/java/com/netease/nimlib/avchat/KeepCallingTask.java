/*
 * One keep-calling step: it clears queued copies of the manager's keepCallingTask, then sends the
 * next keep-calling notification.
 */
package com.netease.nimlib.avchat;

class KeepCallingTask implements Runnable {
    final AVChatManagerImpl manager;

    KeepCallingTask(AVChatManagerImpl manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.mainHandler.removeCallbacks(manager.keepCallingTask);
        manager.sendKeepCallingNotify();
    }
}

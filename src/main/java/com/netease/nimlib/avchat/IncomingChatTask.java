/*
 * Defers handling of one incoming call: when run, it passes the captured call data to
 * manager.handleIncomingCall on whichever thread runs the task.
 */
package com.netease.nimlib.avchat;

class IncomingChatTask implements Runnable {
    final AVChatManagerImpl manager;
    final AVChatDataImpl callInfo;

    IncomingChatTask(AVChatManagerImpl manager, AVChatDataImpl callInfo) {
        this.manager = manager;
        this.callInfo = callInfo;
    }

    @Override
    public void run() {
        manager.handleIncomingCall(callInfo);
    }
}

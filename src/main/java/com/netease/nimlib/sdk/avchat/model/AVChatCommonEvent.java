package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;

/**
 * A call event from the server: what happened, and to which call (channel id, account, kind).
 */
public class AVChatCommonEvent {

    private final AVChatEventType event;
    /**
     * Every getter below reads from data, so it must not be null.
     */
    private final AVChatData data;

    public AVChatCommonEvent(AVChatEventType event, AVChatData data) {
        this.event = event;
        this.data = data;
    }

    public AVChatEventType getEvent() {
        return event;
    }

    public long getChatId() {
        return data.getChatId();
    }

    public String getAccount() {
        return data.getAccount();
    }

    public AVChatType getChatType() {
        return data.getChatType();
    }
}

package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;

/**
 * The callee's answer to a call: agree, reject or busy.
 */
public class AVChatCalleeAckEvent extends AVChatCommonEvent {

    /**
     * The event is expected to be CALLEE_ACK_AGREE, CALLEE_ACK_REJECT or CALLEE_ACK_BUSY.
     */
    public AVChatCalleeAckEvent(AVChatEventType event, AVChatData data) {
        super(event, data);
    }
}

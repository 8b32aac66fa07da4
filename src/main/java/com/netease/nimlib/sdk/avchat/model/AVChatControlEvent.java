package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;

/**
 * A control command the peer sent in a call (e.g. 1/2 audio on/off, 3/4 video on/off).
 */
public class AVChatControlEvent extends AVChatCommonEvent {

    /**
     * Kept as sent; values outside the known commands are passed on unchanged.
     */
    private final byte controlCommand;

    public AVChatControlEvent(AVChatEventType event, AVChatData data, byte controlCommand) {
        super(event, data);
        this.controlCommand = controlCommand;
    }

    public byte getControlCommand() {
        return controlCommand;
    }
}

/*
 * Request that packs a channel id and a one-byte command and is sent as service 9, command 8.
 */
package com.netease.nimlib.avchat.signal.protocol.request;

import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.push.packet.pack.Packer;

/**
 * A control command to the other members of the call (9/8); they hear it as 9/9.
 */
public class AVChatControlRequest extends Session {

    private final long chatId;
    private final byte command;

    public AVChatControlRequest(long chatId, byte command) {
        this.chatId = chatId;
        this.command = command;
    }

    @Override
    public Packer packRequest() {
        Packer packer = new Packer();
        // The packed order, long then byte, is the body layout of this command.
        packer.put(chatId);
        packer.put(command);
        return packer;
    }

    @Override
    public byte getServiceId() {
        return 9;
    }

    @Override
    public byte getCommandId() {
        return 8;
    }
}

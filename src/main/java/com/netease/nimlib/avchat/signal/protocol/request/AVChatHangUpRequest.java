/*
 * Request whose body is only the channel id as one long, sent as service 9, command 6.
 */
package com.netease.nimlib.avchat.signal.protocol.request;

import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.push.packet.pack.Packer;

/**
 * Hangs up the call of the channel (9/6); its other members hear it (9/7).
 */
public class AVChatHangUpRequest extends Session {

    private final long chatId;

    /**
     * The id is fixed at construction, so a hang-up of another channel needs a new request.
     */
    public AVChatHangUpRequest(long chatId) {
        this.chatId = chatId;
    }

    @Override
    public Packer packRequest() {
        Packer packer = new Packer();
        packer.put(chatId);
        return packer;
    }

    @Override
    public byte getServiceId() {
        return 9;
    }

    @Override
    public byte getCommandId() {
        return 6;
    }
}

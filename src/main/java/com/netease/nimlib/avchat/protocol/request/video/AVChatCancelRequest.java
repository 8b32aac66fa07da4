package com.netease.nimlib.avchat.protocol.request.video;

import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.push.packet.pack.Packer;

/**
 * Ends a channel that the server made for a call the caller gave up before the reply came: a
 * hang-up of that channel (9/6).
 */
public class AVChatCancelRequest extends Session {

    private final long channelId;

    public AVChatCancelRequest(long channelId) {
        this.channelId = channelId;
    }

    @Override
    public Packer packRequest() {
        Packer packer = new Packer();
        packer.put(channelId);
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

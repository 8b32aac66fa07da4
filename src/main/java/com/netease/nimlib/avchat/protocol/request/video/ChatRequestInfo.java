package com.netease.nimlib.avchat.protocol.request.video;

import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.push.packet.pack.Packer;

/**
 * Asks for the channel's RTC config anew, after the engine logged in again (9/17); the reply is
 * an RtcConfigResponse.
 */
public class ChatRequestInfo extends Session {

    private final long channelId;

    public ChatRequestInfo(long channelId) {
        this.channelId = channelId;
    }

    @Override
    public Packer packRequest() {
        Packer packer = new Packer();
        // The body is the channel id alone, as one long.
        packer.put(channelId);
        return packer;
    }

    @Override
    public byte getServiceId() {
        // Service 9 with command 17. The reply is matched by the same pair in RtcConfigResponse.
        return 9;
    }

    @Override
    public byte getCommandId() {
        return 17;
    }
}

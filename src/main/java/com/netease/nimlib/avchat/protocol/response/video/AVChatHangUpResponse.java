/*
 * Decodes a pushed hang-up into channel id, account and timestamp, read in that order, for the
 * getters.
 */
package com.netease.nimlib.avchat.protocol.response.video;

import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

/**
 * A member hung up the call (push 9/7): the channel, who, and when (ms).
 */
@ResponseType(type = 9, codes = {"7"})
public class AVChatHangUpResponse extends BaseResponse {

    private long channelId;
    private String account;
    private long timestamp;

    @Override
    public PacketReader parse(PacketReader reader) {
        // The reads carry no field tags, so their order is the wire layout; the account string
        // sits between the two longs, and reordering would misread both.
        channelId = reader.readLong();
        account = reader.readString();
        timestamp = reader.readLong();
        return null;
    }

    public long getChannelId() {
        return channelId;
    }

    public String getAccount() {
        return account;
    }

    public long getTimestamp() {
        return timestamp;
    }
}

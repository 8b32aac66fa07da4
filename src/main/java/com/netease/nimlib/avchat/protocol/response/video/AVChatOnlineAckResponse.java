package com.netease.nimlib.avchat.protocol.response.video;

import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

/**
 * Another client of this account answered a call (push 9/12): the channel, the kind of call,
 * whether it agreed, when, and its client type.
 */
@ResponseType(type = 9, codes = {"12"})
public class AVChatOnlineAckResponse extends BaseResponse {

    private long channelId;
    private byte callType;
    private boolean agreed;
    private long timestamp;
    private int clientType;

    @Override
    public PacketReader parse(PacketReader reader) {
        // Wire order is the channel, call type byte, agreed flag, time, then client type as an
        // int.
        channelId = reader.readLong();
        callType = reader.readByte();
        // False means the other client rejected. Either way, the call was answered elsewhere.
        agreed = reader.readBoolean();
        timestamp = reader.readLong();
        clientType = reader.readInt();
        return null;
    }

    public long getChannelId() {
        return channelId;
    }

    public byte getCallType() {
        return callType;
    }

    public boolean isAgreed() {
        return agreed;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getClientType() {
        return clientType;
    }
}

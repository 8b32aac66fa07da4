package com.netease.nimlib.avchat.protocol.response.video;

import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

/**
 * The callee's answer to this account's call (push 9/5): the channel, the callee, the kind of
 * call, and whether it agreed.
 */
@ResponseType(type = 9, codes = {"5"})
public class AVChatCalleeAckResponse extends BaseResponse {

    private long channelId;
    private String account;
    private byte callType;
    private boolean agreed;

    @Override
    public PacketReader parse(PacketReader reader) {
        // Wire order is the channel, the callee's account, the call type as one byte, then the
        // agreed flag.
        channelId = reader.readLong();
        account = reader.readString();
        callType = reader.readByte();
        // False means the callee rejected the call.
        agreed = reader.readBoolean();
        return null;
    }

    public long getChannelId() {
        return channelId;
    }

    public String getAccount() {
        return account;
    }

    public byte getCallType() {
        return callType;
    }

    public boolean isAgreed() {
        return agreed;
    }
}

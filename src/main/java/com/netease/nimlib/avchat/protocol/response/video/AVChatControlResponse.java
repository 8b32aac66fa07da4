/*
 * Decodes a pushed control command in wire order, channel id (long), account (string) and command
 * (byte), into fields the getters return.
 */
package com.netease.nimlib.avchat.protocol.response.video;

import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

/**
 * A control command from a member of the call (push 9/9): the channel, who, and the command.
 */
@ResponseType(type = 9, codes = {"9"})
public class AVChatControlResponse extends BaseResponse {

    private long channelId;
    private String account;
    private byte command;

    @Override
    public PacketReader parse(PacketReader reader) {
        // The reads carry no field tags, so swapping two of them would misread every later field.
        channelId = reader.readLong();
        account = reader.readString();
        command = reader.readByte();
        return null;
    }

    public long getChannelId() {
        return channelId;
    }

    public String getAccount() {
        return account;
    }

    public byte getCommand() {
        return command;
    }
}

/*
 * Request on service 9, command 16 whose body is a channel id string followed by a member list
 * written by PacketCodec.putList; both fields are final and set once in the constructor.
 */
package com.netease.nimlib.avchat.protocol.request.video;

import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.push.packet.codec.PacketCodec;

import java.util.List;

public class AVChatMembersRequest extends Session {

    private final List members;
    private final String channelId;

    public AVChatMembersRequest(String channelId, List members) {
        this.members = members;
        this.channelId = channelId;
    }

    @Override
    public Packer packRequest() {
        Packer xStream = new Packer();
        xStream.put(channelId);
        PacketCodec.putList(xStream, members);
        return xStream;
    }

    @Override
    public byte getServiceId() {
        return 9;
    }

    @Override
    public byte getCommandId() {
        return 16;
    }
}

/*
 * Request on service 9, command 3 whose body is the type byte, then the uid list written by
 * PacketCodec.putList, then the timestamp as a long; the order of writes in packRequest fixes the
 * byte layout.
 */
package com.netease.nimlib.avchat.protocol.request.video;

import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.push.packet.codec.PacketCodec;

import java.util.List;

public class  AVChatCallListRequest extends Session {

    private byte type;

    private List uidList;

    private long timestamp;

    public AVChatCallListRequest(List uidList, byte type, long timestamp) {
        this.type = type;
        this.uidList = uidList;
        this.timestamp = timestamp;
    }

    @Override
    public Packer packRequest() {
        Packer xStream = new Packer();
        xStream.put(type);
        PacketCodec.putList(xStream, uidList);
        xStream.put(timestamp);
        return xStream;
    }

    @Override
    public byte getServiceId() {
        return 9;
    }

    @Override
    public byte getCommandId() {
        return 3;
    }
}

package com.netease.nimlib.biz.request.sync;

import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.push.packet.Packet;
import com.netease.nimlib.push.packet.pack.Packer;

/**
 * Acks a broadcast message the server pushed: goes out under the push's ids with a list of the
 * message's id, as the acks of a synced batch go.
 */
public class BroadcastAckRequest extends Session {

    private Packet packet;
    private long messageId;

    public void setPacket(Packet packet) {
        this.packet = packet;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    @Override
    public byte getServiceId() {
        return packet.getServiceId();
    }

    @Override
    public byte getCommandId() {
        return packet.getCommandId();
    }

    @Override
    public Packer packRequest() {
        Packer packer = new Packer();
        packer.putSize(1);
        packer.put(messageId);
        return packer;
    }
}

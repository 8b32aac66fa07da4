/*
 * Builds the command 2 request of service 23: a count, then one key buffer per MessageKey, with
 * the same tag layout as the history query key.
 */
package com.netease.nimlib.message.request;

import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.sdk.msg.model.MessageKey;

import java.util.Collections;
import java.util.List;

public class MessageKeysRequest extends Session {

    private List keys;

    private boolean needResult = false;

    public MessageKeysRequest(List keys, boolean needResult) {
        // A null list becomes an empty one, so packRequest writes a size of 0 and no buffers.
        this.keys = keys == null ? Collections.emptyList() : keys;
        this.needResult = needResult;
    }

    @Override
    public Packer packRequest() {
        Packer packet = new Packer();
        packet.putSize(keys.size());
        for (Object obj : keys) {
            // Elements of the raw list are cast here; any element that is not a MessageKey throws
            // ClassCastException.
            MessageKey key = (MessageKey) obj;
            PacketBuffer pb = new PacketBuffer();
            pb.put(0, key.getSessionType().getValue());
            pb.put(2, key.getFromAccount());
            pb.put(1, key.getToAccount());
            pb.put(7, key.getTime());
            pb.put(12, key.getServerId());
            pb.put(11, key.getUuid());
            packet.put(pb);
        }

        return packet;
    }

    @Override
    public byte getServiceId() {
        return 23;
    }

    @Override
    public byte getCommandId() {
        return 2;
    }
}

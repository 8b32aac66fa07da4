/*
 * Builds the command 9 request of service 23, which encodes a list of buffers, one per pair of
 * longs, and keeps the pairs for getPairs.
 */
package com.netease.nimlib.message.request;

import android.util.Pair;

import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.push.packet.codec.PacketCodec;

import java.util.ArrayList;
import java.util.List;

public class TimePairRequest extends Session {

    private final List<Pair<Long, Long>> pairs;

    public TimePairRequest(List<Pair<Long, Long>> pairs) {
        // A null list becomes an empty one, so an empty list is encoded and getPairs never returns
        // null.
        this.pairs = pairs == null ? new ArrayList<Pair<Long, Long>>(0) : pairs;
    }

    @Override
    public Packer packRequest() {
        Packer packet = new Packer();
        List<PacketBuffer> buffers = new ArrayList<>(pairs.size());
        for (Pair<Long, Long> pair : pairs) {
            PacketBuffer buf = new PacketBuffer();
            // The first value goes under tag 1 and the second under tag 6; a null in either
            // position throws NullPointerException on unboxing.
            buf.put(1, pair.first.longValue());
            buf.put(6, pair.second.longValue());
            buffers.add(buf);
        }
        PacketCodec.encodeList(packet, buffers);

        return packet;
    }

    @Override
    public byte getServiceId() {
        return 23;
    }

    @Override
    public byte getCommandId() {
        return 9;
    }

    public List<Pair<Long, Long>> getPairs() {
        return pairs;
    }
}

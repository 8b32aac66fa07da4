/*
 * Reads a count-prefixed list of property buffers followed by a long sequence, storing both in
 * private fields.
 */
package com.netease.nimlib.packet.body;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;

import java.util.ArrayList;
import java.util.List;

/**
 * 包体格式为 SequenceListBody 的响应
 */
@ResponseType(type = 8, codes = "10")
public class SequenceListBody extends BaseResponse {

    private List entries;
    private long sequence;

    @Override
    public PacketReader parse(PacketReader reader) {
        int entrySize = reader.readInt();
        // A count of zero or less leaves entries empty but non-null.
        entries = new ArrayList();
        for (int i = 0; i < entrySize; i++) {
            PacketBuffer packetBuffer = PacketCodec.readBuffer(reader);
            entries.add(packetBuffer);
        }
        // The long sits after the last buffer, so the loop must consume exactly entrySize buffers
        // first. With a count of 0 the long is read straight after the count.
        sequence = reader.readLong();
        return null;
    }
}

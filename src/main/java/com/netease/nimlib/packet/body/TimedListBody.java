/*
 * Reads a long timestamp first, then a count followed by that many property buffers, and exposes
 * both through getters.
 */
package com.netease.nimlib.packet.body;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;

import java.util.ArrayList;
import java.util.List;

/**
 * 包体格式为 TimedListBody 的响应
 */
@ResponseType(type = 8, codes = "109")
public class TimedListBody extends BaseResponse {
    private long timestamp;
    private List items;

    @Override
    public PacketReader parse(PacketReader reader) {
        // Here the long comes before the list, the reverse of LongListBody, so the two reads
        // cannot be swapped.
        timestamp = reader.readLong();
        int roleSize = reader.readInt();
        // A count of zero or less leaves items empty but non-null.
        items = new ArrayList();
        for (int i = 0; i < roleSize; i++) {
            items.add(PacketCodec.readBuffer(reader));
        }
        return null;
    }

    public List getItems() {
        return items;
    }

    public long getTimestamp() {
        return timestamp;
    }
}

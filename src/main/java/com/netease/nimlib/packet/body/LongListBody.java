/*
 * Reads a count, then that many property buffers, then a long sequence, and exposes both.
 */
package com.netease.nimlib.packet.body;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;

import java.util.ArrayList;
import java.util.List;

/**
 * 包体格式为 LongListBody 的响应
 */
@ResponseType(type = 8, codes = "126")
public class LongListBody extends BaseResponse {
    private List items;
    private long sequence;

    @Override
    public PacketReader parse(PacketReader reader) {
        int onlineSize = reader.readInt();
        // A count of zero or less leaves an empty list, not null.
        items = new ArrayList();
        for (int i = 0; i < onlineSize; i++) {
            items.add(PacketCodec.readBuffer(reader));
        }
        // The long comes after the buffers, so all of them must be consumed first or the long
        // would be taken from inside the list.
        sequence = reader.readLong();
        return null;
    }

    public List getItems() {
        return items;
    }

    public long getSequence() {
        return sequence;
    }
}

/*
 * Decodes a type-3 response with code 8 into a count-prefixed list of buffers and a trailing long.
 * Parse fills both fields for the getters.
 */
package com.netease.nimlib.biz.response.auth;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;

import java.util.ArrayList;
import java.util.List;

@ResponseType(type = 3, codes = "8")
public class ListLongResponse8 extends BaseResponse {

    // ListLong应答帧
    private List items;
    private long value;

    /**
     * The list is a raw List whose elements are the PacketBuffer objects added in parse.
     */
    public List getItems() {
        return items;
    }

    public long getValue() {
        return value;
    }

    @Override
    public PacketReader parse(PacketReader reader) {
        // The count read here drives the loop. A count of zero or less leaves items as an empty
        // list rather than null.
        int size = reader.readInt();
        items = new ArrayList();
        for (int i = 0; i < size; i++) {
            items.add(PacketCodec.readBuffer(reader));
        }

        // The long sits after the last list entry, so it lines up only after exactly size buffers
        // have been read.
        value = reader.readLong();
        return null;
    }
}

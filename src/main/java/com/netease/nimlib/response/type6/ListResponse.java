/*
 * Decodes a type 6, code 1 response laid out as an int count followed by that many buffers, stored
 * in arrival order.
 */
package com.netease.nimlib.response.type6;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

import java.util.ArrayList;
import java.util.List;

@ResponseType(type = 6, codes = {"1"})
public class ListResponse extends BaseResponse {

    private List<PacketBuffer> items;

    @Override
    public PacketReader parse(PacketReader payloadReader) {
        // The list is created before the count is read, so a count of zero or below still leaves
        // an empty, non-null list.
        items = new ArrayList<>();
        int count = payloadReader.readInt();
        for (int i = 0; i < count; i++) {
            items.add(PacketCodec.readBuffer(payloadReader));
        }
        return null;
    }

    public List<PacketBuffer> getItems() {
        return items;
    }
}

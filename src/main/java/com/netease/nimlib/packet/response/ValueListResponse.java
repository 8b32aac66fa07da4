/*
 * Decodes type 23, code 7 responses into a list of raw PacketBuffer items, preceded by their
 * count.
 */
package com.netease.nimlib.packet.response;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;

import java.util.ArrayList;
import java.util.List;

@ResponseType(type = 23, codes = "7")
public class ValueListResponse extends BaseResponse {
    private List items;

    @Override
    public PacketReader parse(PacketReader reader) {
        // Each iteration reads one buffer; a count of 2 yields a list of two buffers in stream
        // order, and 0 an empty list.
        int count = reader.readSize();
        items = new ArrayList(count);
        for (int i = 0; i < count; i++) {
            items.add(PacketCodec.readBuffer(reader));
        }
        return null;
    }

    public List getItems() {
        return this.items;
    }
}

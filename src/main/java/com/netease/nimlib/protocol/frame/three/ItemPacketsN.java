/*
 * Decodes type 7, code 8 as a count followed by that many buffers, each filled by readInto and
 * kept undecoded in items in wire order.
 */
package com.netease.nimlib.protocol.frame.three;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

import java.util.ArrayList;

@ResponseType(type = 7, codes = "8")
public class ItemPacketsN extends BaseResponse {

    ArrayList items;

    @Override
    public PacketReader parse(PacketReader reader) {
        // A count of 0 leaves an empty, non-null list; a count of 3 reads three buffers back to
        // back.
        int size = reader.readSize();
        items = new ArrayList(size);
        for (int i = 0; i < size; i++) {
            PacketBuffer item = new PacketBuffer();
            reader.readInto(item);
            items.add(item);
        }
        return null;
    }

    public ArrayList getItems() {
        return items;
    }
}

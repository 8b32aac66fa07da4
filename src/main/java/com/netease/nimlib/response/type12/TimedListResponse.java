/*
 * Decodes type 12 responses with code 5 or 6, laid out as an int count, that many buffers, then a
 * long timestamp. parse fills both fields, and the getters expose them.
 */
package com.netease.nimlib.response.type12;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

import java.util.ArrayList;
import java.util.List;

@ResponseType(type = 12, codes = {"5", "6"})
public class TimedListResponse extends BaseResponse {

    private List<PacketBuffer> items;
    private long timestamp;

    @Override
    public PacketReader parse(PacketReader payloadReader) {
        // The count bounds the loop; a count of zero or below leaves items empty but non-null, and
        // the timestamp is still read afterward.
        int count = payloadReader.readInt();
        items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add(PacketCodec.readBuffer(payloadReader));
        }
        // Read only after every buffer, since the timestamp follows the list in the payload.
        timestamp = payloadReader.readLong();
        return null;
    }

    public List<PacketBuffer> getItems() {
        return items;
    }

    public long getTimestamp() {
        return timestamp;
    }
}

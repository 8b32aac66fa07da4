/*
 * Decodes type 23, code 11 responses: a long followed by a size-prefixed list of buffers, each
 * wrapped in a NetPayload.
 */
package com.netease.nimlib.packet.response;

import com.netease.nimlib.message.NetPayload;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

import java.util.ArrayList;

@ResponseType(type = 23, codes = "11")
public class PayloadListResponse extends BaseResponse {
    private long timestamp;
    private ArrayList payloads;

    @Override
    public PacketReader parse(PacketReader reader) {
        // A null reader leaves the timestamp at 0 and sets an empty list, so getPayloads is
        // non-null after any parse call.
        if (reader == null) {
            payloads = new ArrayList(0);
            return null;
        }
        timestamp = reader.readLong();
        // The count is read after the timestamp; with a count of 3, three buffers are read and
        // three NetPayload objects added in stream order.
        int count = reader.readSize();
        payloads = new ArrayList(count);
        for (int i = 0; i < count; i++) {
            PacketBuffer buffer = PacketCodec.readBuffer(reader);
            NetPayload payload = new NetPayload(buffer);
            payloads.add(payload);
        }
        return null;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ArrayList getPayloads() {
        return payloads;
    }
}

/*
 * Reads a 4/18 sync reply into raw buffers, one per broadcast message, and leaves their fields for
 * whoever calls getItems to interpret.
 */
package com.netease.nimlib.biz.response.sync;

import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

import java.util.ArrayList;
import java.util.List;

/**
 * The broadcast messages a sync brings (4/18): a count, then one buffer per message.
 */
@ResponseType(type = 4, codes = "18")
public class BroadcastListResponse extends BaseResponse {

    private List<PacketBuffer> items;

    @Override
    public PacketReader parse(PacketReader reader) {
        // The count comes first and sizes the list, so a count of 0 gives an empty list rather
        // than null. Items stays null only when the response was unsuccessful and parse never ran.
        int size = reader.readSize();
        items = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            items.add(PacketCodec.readBuffer(reader));
        }
        return null;
    }

    public List<PacketBuffer> getItems() {
        return items;
    }
}

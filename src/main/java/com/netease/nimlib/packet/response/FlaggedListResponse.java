/*
 * Decodes type 23, code 21 responses: a long, a boolean, and, only when the boolean is true, a
 * list of buffers each turned into a PinSyncResponseOption.
 */
package com.netease.nimlib.packet.response;

import com.netease.nimlib.message.PinSyncResponseOption;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

import java.util.ArrayList;

@ResponseType(type = 23, codes = "21")
public class FlaggedListResponse extends BaseResponse {
    private long timestamp;
    private boolean flag;
    private ArrayList items;

    @Override
    public PacketReader parse(PacketReader reader) {
        timestamp = reader.readLong();
        flag = reader.readBoolean();
        // When the flag is false nothing after it is read and items is an empty list, so getItems
        // is non-null once parse has run.
        if (!flag) {
            items = new ArrayList(0);
            return null;
        }
        // The size comes from PacketCodec.readListSize, not reader.readSize as in the other list
        // responses here.
        int count = PacketCodec.readListSize(reader);
        items = new ArrayList(count);
        for (int i = 0; i < count; i++) {
            PacketBuffer buffer1 = PacketCodec.readBuffer(reader);
            // Each element is one buffer decoded by PinSyncResponseOption.fromPacket, kept in
            // stream order.
            PinSyncResponseOption option = PinSyncResponseOption.fromPacket(buffer1);
            items.add(option);
        }
        return null;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean getFlag() {
        return flag;
    }

    public ArrayList getItems() {
        return items;
    }
}

/*
 * Decodes type 14 responses with code 6 or 7 into PlainRecord objects, each built from one buffer
 * read after a leading int count.
 */
package com.netease.nimlib.response.type14;

import com.netease.nimlib.model.PlainRecord;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

import java.util.ArrayList;

@ResponseType(type = 14, codes = {"6", "7"})
public class ItemListResponse extends BaseResponse {

    private ArrayList<PlainRecord> items;

    @Override
    public PacketReader parse(PacketReader payloadReader) {
        // With no bytes left in the payload no count is read, so items stays null.
        if (payloadReader.available() > 0) {
            int size = payloadReader.readInt();
            // A count of zero or less skips allocation, so getItems returns null rather than an
            // empty list; a count of 3 yields three records in arrival order.
            if (size > 0) {
                items = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    PacketBuffer buffer = PacketCodec.readBuffer(payloadReader);
                    PlainRecord plainRecord = new PlainRecord(buffer);
                    items.add(plainRecord);
                }
            }
        }
        return null;
    }

    public ArrayList<PlainRecord> getItems() {
        return items;
    }
}

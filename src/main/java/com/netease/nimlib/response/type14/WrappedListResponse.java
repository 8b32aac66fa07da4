/*
 * Decodes a type 14, code 9 response into SessionRecord objects, one per buffer read after a
 * leading int count. parse fills the list only when the payload has bytes left and the count is
 * positive, and getItems returns a fresh list each call.
 */
package com.netease.nimlib.response.type14;

import com.netease.nimlib.model.SessionRecord;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

import java.util.ArrayList;
import java.util.List;

@ResponseType(type = 14, codes = {"9"})
public class WrappedListResponse extends BaseResponse {

    private List<SessionRecord> items;

    @Override
    public PacketReader parse(PacketReader payloadReader) {
        // With no bytes left nothing is read and items stays null; a count of zero or less also
        // leaves it null, not empty.
        if (payloadReader.available() > 0) {
            int size = payloadReader.readInt();
            if (size > 0) {
                items = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    PacketBuffer buffer = PacketCodec.readBuffer(payloadReader);
                    items.add(new SessionRecord(buffer));
                }
            }
        }
        return null;
    }

    // Copies references one by one into a new list sized to match, so resizing the result never
    // alters the stored list.
    public ArrayList<SessionRecord> getItems() {
        if (items == null) {
            return null;
        }
        ArrayList<SessionRecord> records = new ArrayList<>(items.size());
        for (SessionRecord record : items) {
            records.add(record);
        }
        return records;
    }
}

/*
 * Decodes type 4 responses with code 4, 9 or 17 into a list of buffers, then sorts it ascending by
 * the long at key 7 of each buffer.
 */
package com.netease.nimlib.response.type4;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@ResponseType(type = 4, codes = {"4", "9", "17"})
public class TimeSortedListResponse extends BaseResponse {

    private List<PacketBuffer> items;

    @Override
    public PacketReader parse(PacketReader payloadReader) {
        int count = payloadReader.readInt();
        items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add(PacketCodec.readBuffer(payloadReader));
        }
        // The sort runs in place once reading is complete; Collections.sort is stable, so entries
        // with equal keys keep arrival order.
        sortItems(items);
        return null;
    }

    private void sortItems(List<PacketBuffer> items) {
        Collections.sort(items, (p1, p2) -> compareBySeventhLong(p1, p2));
    }

    // Reduces the difference to its sign: keys 100 and 40 give 60, so 1 is returned and the entry
    // with 100 is placed after the one with 40.
    private static int compareBySeventhLong(PacketBuffer p1, PacketBuffer p2) {
        long ret = p1.getLong(7) - p2.getLong(7);
        return (ret == 0) ? 0 : ((ret > 0) ? 1 : -1);
    }

    public List<PacketBuffer> getItems() {
        return items;
    }

}

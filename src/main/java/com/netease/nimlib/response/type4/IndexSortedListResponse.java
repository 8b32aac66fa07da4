/*
 * Decodes a type 4, code 6 response into a list of buffers, then sorts that list ascending by the
 * long stored at key 0 of each buffer.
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

@ResponseType(type = 4, codes = {"6"})
public class IndexSortedListResponse extends BaseResponse {

    private List<PacketBuffer> items;

    @Override
    public PacketReader parse(PacketReader payloadReader) {
        int count = payloadReader.readInt();
        items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add(PacketCodec.readBuffer(payloadReader));
        }
        // Sorting runs in place after all buffers are read, so getItems returns the ordered list;
        // Collections.sort is stable, so equal keys keep arrival order.
        sortItems(items);
        return null;
    }

    private void sortItems(List<PacketBuffer> items) {
        Collections.sort(items, (p1, p2) -> compareByFirstLong(p1, p2));
    }

    // Reduces the difference to -1, 0 or 1; for example, keys 5 and 9 give -4, so -1 is returned
    // and the entry with 5 sorts first.
    private static int compareByFirstLong(PacketBuffer p1, PacketBuffer p2) {
        long t1 = p1.getLong(0);
        long t2 = p2.getLong(0);
        long t = t1 - t2;
        return (t == 0) ? 0 : ((t > 0) ? 1 : -1);
    }

    public List<PacketBuffer> getItems() {
        return items;
    }

}

/*
 * Decodes type 14 responses with code 3 or 4 by reading one list through PacketCodec.readList, and
 * hands callers copies of it.
 */
package com.netease.nimlib.response.type14;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;

import java.util.ArrayList;
import java.util.List;

@ResponseType(type = 14, codes = {"3", "4"})
public class SimpleListResponse extends BaseResponse {

    private List items;

    @Override
    public PacketReader parse(PacketReader payloadReader) {
        items = PacketCodec.readList(payloadReader);
        return null;
    }

    // Builds a new ArrayList holding the same element references, so adding or removing on the
    // result does not change the stored list; a null list stays null.
    public ArrayList getItems() {
        if (items == null) {
            return null;
        }
        ArrayList result = new ArrayList<>(items.size());
        result.addAll(items);
        return result;
    }
}

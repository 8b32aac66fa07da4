/*
 * Decodes a type-3 response with code 16 into a list of buffers. An int count is read first, then
 * that many buffers in order.
 */
package com.netease.nimlib.biz.response.auth;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;

import java.util.ArrayList;
import java.util.List;

@ResponseType(type = 3, codes = "16")
public class ListResponse16 extends BaseResponse {

    private List items;

    public List getItems() {
        return items;
    }

    @Override
    public PacketReader parse(PacketReader reader) {
        // With a size of 3, three buffers are read one after another. With zero or a negative
        // size, items ends up empty.
        int size = reader.readInt();
        items = new ArrayList();
        for (int i = 0; i < size; i++) {
            items.add(PacketCodec.readBuffer(reader));
        }

        return null;
    }
}

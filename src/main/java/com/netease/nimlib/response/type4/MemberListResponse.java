/*
 * Decodes a type 4, code 15 response laid out as an int count followed by that many buffers,
 * stored in arrival order.
 */
package com.netease.nimlib.response.type4;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

import java.util.ArrayList;
import java.util.List;

@ResponseType(type = 4, codes = {"15"})
public class MemberListResponse extends BaseResponse {

    private List<PacketBuffer> items;

    @Override
    public PacketReader parse(PacketReader payloadReader) {
        // The count bounds the loop; zero or a negative value leaves an empty list, never null,
        // once parse has run.
        int count = payloadReader.readInt();
        items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add(PacketCodec.readBuffer(payloadReader));
        }
        return null;
    }

    public List<PacketBuffer> getItems() {
        return items;
    }

}

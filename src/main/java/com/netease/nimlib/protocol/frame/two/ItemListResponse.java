/*
 * Decodes type 2, code 8 by handing the reader to PacketCodec.readList and storing whatever list
 * it returns.
 */
package com.netease.nimlib.protocol.frame.two;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;

import java.util.List;

@ResponseType(type = 2, codes = "8")
public class ItemListResponse extends BaseResponse {
    private List items;

    @Override
    public PacketReader parse(PacketReader reader) {
        // The list is kept as returned, and getItems yields null if parse has not run.
        items = PacketCodec.readList(reader);
        return null;
    }

    public List getItems() {
        return items;
    }
}

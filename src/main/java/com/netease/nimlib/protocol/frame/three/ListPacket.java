/*
 * Decodes type 7, code 6 as a count followed by that many buffers, read with
 * PacketCodec.readBuffer and stored in wire order.
 */
package com.netease.nimlib.protocol.frame.three;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;

import java.util.ArrayList;
import java.util.List;

@ResponseType(type = 7, codes = "6")
public class ListPacket extends BaseResponse {
    private List list;

    @Override
    public PacketReader parse(PacketReader reader) {
        // A count of 0 gives an empty list; getList returns null only if parse never ran.
        int size = reader.readSize();
        list = new ArrayList(size);
        for (int i = 0; i < size; i++) {
            list.add(PacketCodec.readBuffer(reader));
        }
        return null;
    }

    public List getList() {
        return list;
    }
}

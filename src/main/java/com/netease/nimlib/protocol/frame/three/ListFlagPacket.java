/*
 * Decodes type 7, code 15: a counted list of buffers, then a long total, then a single flag byte.
 * The three reads must stay in this order, because each one starts where the previous one ended.
 */
package com.netease.nimlib.protocol.frame.three;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;

import java.util.ArrayList;
import java.util.List;

@ResponseType(type = 7, codes = "15")
public class ListFlagPacket extends BaseResponse {
    private List list;
    private long total;
    private byte flag;

    public long getTotal() {
        return total;
    }

    @Override
    public PacketReader parse(PacketReader reader) {
        int size = reader.readSize();
        list = new ArrayList(size);
        for (int i = 0; i < size; i++) {
            list.add(PacketCodec.readBuffer(reader));
        }
        // The total is read from the wire, not computed from list.size(), so getTotal and
        // getList().size() are independent values.
        total = reader.readLong();
        flag = reader.readByte();
        return null;
    }

    public List getList() {
        return list;
    }

    public byte getFlag() {
        return flag;
    }
}

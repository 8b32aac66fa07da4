/*
 * Reads a long sequence and, for packet type 5 only, a list after it. getItems hands out a copy.
 */
package com.netease.nimlib.packet.body;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;

import java.util.ArrayList;
import java.util.List;

/**
 * 包体格式为LongAndListBody的响应
 * 包类型为5时, 序号之后还带有一个列表
 */
@ResponseType(type = 8, codes = {"5", "6"})
public class LongAndListBody extends BaseResponse {

    private long sequence;
    private List items;

    public long getSequence() {
        return sequence;
    }

    @Override
    public PacketReader parse(PacketReader reader) {
        sequence = reader.readLong();
        // For type 6 items stays null, so getItems returns null rather than an empty list.
        if (getPacketType() == 5) {
            items = PacketCodec.readList(reader);
        }
        return null;
    }

    public ArrayList getItems() {
        if (items == null) {
            return null;
        }
        // The copy keeps callers from changing the parsed list.
        return new ArrayList(items);
    }

    @Override
    public boolean isSpecialSuccess() {
        // 5 + 813: 成功
        return this.getPacketType() == 5 && (getErrorCode() == 813);
    }
}

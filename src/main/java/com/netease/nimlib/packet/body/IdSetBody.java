/*
 * Reads a count-prefixed run of property buffers and keeps the string at key 1 of each as a set of
 * ids.
 */
package com.netease.nimlib.packet.body;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;

import java.util.HashSet;
import java.util.Set;

/**
 * 包体格式为 IdSetBody 的响应
 */
@ResponseType(type = 8, codes = "28")
public class IdSetBody extends BaseResponse {
    private Set ids;

    @Override
    public PacketReader parse(PacketReader reader) {
        int idsSize = reader.readInt();
        ids = new HashSet();
        // Duplicate strings collapse in the HashSet, so the set may hold fewer ids than the count.
        // A count of zero or less gives an empty set.
        for (int i = 0; i < idsSize; i++) {
            PacketBuffer packetBuffer = PacketCodec.readBuffer(reader);
            ids.add(packetBuffer.getString(1));
        }
        return null;
    }

    public Set getIds() {
        return ids;
    }
}

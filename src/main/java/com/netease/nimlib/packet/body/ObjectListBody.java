/*
 * Reads a count and then that many property buffers. Each is unmarshalled straight from the reader
 * into a fresh PacketBuffer rather than through PacketCodec.
 */
package com.netease.nimlib.packet.body;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.codec.PacketReader;

import java.util.ArrayList;

/**
 * 包体格式为 ObjectListBody 的响应
 */
@ResponseType(type = 8, codes = "24")
public class ObjectListBody extends BaseResponse {

    /**
     * Package-private and null until parse runs. getEntries returns this same list, not a copy.
     */
    ArrayList entries;

    @Override
    public PacketReader parse(PacketReader reader) {
        int entrySize = reader.readInt();
        entries = new ArrayList();
        for (int i = 0; i < entrySize; i++) {
            PacketBuffer packetBuffer = new PacketBuffer();
            reader.unmarshal(packetBuffer);
            entries.add(packetBuffer);
        }
        return null;
    }

    public ArrayList getEntries() {
        return entries;
    }
}

/*
 * Decodes type 23, code 1 responses made of a header buffer, a second buffer holding a count and a
 * version, then a size-prefixed list of buffers. All reads advance one reader, so this order is
 * required.
 */
package com.netease.nimlib.packet.response;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

import java.util.ArrayList;
import java.util.List;

@ResponseType(type = 23, codes = "1")
public class EntriesResponse extends BaseResponse {
    private PacketBuffer header;
    private int count;
    private long version;
    private List entries;

    public PacketBuffer getHeader() {
        return header;
    }

    public int getCount() {
        return count;
    }

    public long getVersion() {
        return version;
    }

    public List getEntries() {
        return entries;
    }

    @Override
    public PacketReader parse(PacketReader reader) {
        header = PacketCodec.readBuffer(reader);
        PacketBuffer buffer = PacketCodec.readBuffer(reader);
        // Count and version come from keys 1 and 2 of the second buffer; the loop length below
        // instead comes from readSize, a separate value in the stream.
        count = buffer.getInt(1);
        version = buffer.getLong(2);
        int num = reader.readSize();
        // Entries stay raw PacketBuffer objects; a size of 0 yields an empty list.
        entries = new ArrayList(num);
        for (int i = 0; i < num; i++) {
            entries.add(PacketCodec.readBuffer(reader));
        }
        return null;
    }
}

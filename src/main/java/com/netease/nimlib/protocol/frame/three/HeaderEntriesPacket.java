/*
 * Decodes type 7, code 19: a header buffer followed by a counted run of entry buffers, all kept
 * undecoded. parse fills header and entries in wire order, and the two getters expose them
 * afterwards.
 */
package com.netease.nimlib.protocol.frame.three;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

import java.util.ArrayList;

@ResponseType(type = 7, codes = "19")
public class HeaderEntriesPacket extends BaseResponse {
    private PacketBuffer header;
    private ArrayList entries;

    public PacketBuffer getHeader() {
        return header;
    }

    @Override
    public PacketReader parse(PacketReader reader) {
        PacketBuffer header = new PacketBuffer();
        reader.readInto(header);
        this.header = header;
        // The count is read only after the header, since it follows it on the wire. A count of 0
        // yields an empty list, and a negative count makes the ArrayList constructor throw.
        int size = reader.readSize();
        entries = new ArrayList(size);
        for (int i = 0; i < size; i++) {
            PacketBuffer buffer = new PacketBuffer();
            reader.readInto(buffer);
            entries.add(buffer);
        }
        return null;
    }

    public ArrayList getEntries() {
        return entries;
    }
}

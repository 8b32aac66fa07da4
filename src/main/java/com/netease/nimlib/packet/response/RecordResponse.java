/*
 * Decodes type 23 responses with any of codes 12, 112, 14 or 114 by building one RecentContactImpl
 * from a single buffer.
 */
package com.netease.nimlib.packet.response;

import com.netease.nimlib.message.RecentContactImpl;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

@ResponseType(type = 23, codes = {"12", "112", "14", "114"})
public class RecordResponse extends BaseResponse {
    private RecentContactImpl record;

    @Override
    public PacketReader parse(PacketReader reader) {
        PacketBuffer buffer = PacketCodec.readBuffer(reader);
        // All four codes share this layout; exactly one buffer is consumed from the reader.
        record = new RecentContactImpl(buffer);
        return null;
    }

    public RecentContactImpl getRecord() {
        return record;
    }
}

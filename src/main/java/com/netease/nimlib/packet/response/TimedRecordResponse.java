/*
 * Decodes type 23, code 113 responses: a long followed by one buffer that becomes a
 * RecentContactImpl.
 */
package com.netease.nimlib.packet.response;

import com.netease.nimlib.message.RecentContactImpl;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

@ResponseType(type = 23, codes = "113")
public class TimedRecordResponse extends BaseResponse {
    private long timestamp;
    private RecentContactImpl record;

    @Override
    public PacketReader parse(PacketReader reader) {
        // The long precedes the buffer in the stream, so it must be read first; this leading long
        // is what sets this layout apart from the record-only one used for codes 12, 112, 14 and
        // 114.
        timestamp = reader.readLong();
        PacketBuffer buffer = PacketCodec.readBuffer(reader);
        record = new RecentContactImpl(buffer);
        return null;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public RecentContactImpl getRecord() {
        return record;
    }
}

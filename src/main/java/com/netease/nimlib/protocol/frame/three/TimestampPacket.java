/*
 * Decodes type 7, code 23 as one long read straight from the reader, with no buffer around it.
 */
package com.netease.nimlib.protocol.frame.three;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketReader;

@ResponseType(type = 7, codes = "23")
public class TimestampPacket extends BaseResponse {
    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public PacketReader parse(PacketReader reader) {
        // getTimestamp returns 0 until this has run.
        timestamp = reader.readLong();
        return null;
    }
}

/*
 * Decodes type 23, code 15 responses by reading one long returned by getTimestamp.
 */
package com.netease.nimlib.packet.response;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketReader;

@ResponseType(type = 23, codes = "15")
public class TimestampResponse extends BaseResponse {
    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public PacketReader parse(PacketReader reader) {
        // The single long is the whole body; parse returns null after it.
        timestamp = reader.readLong();
        return null;
    }
}

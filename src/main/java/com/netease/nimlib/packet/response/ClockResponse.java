/*
 * Decodes the body of type 23, code 3 responses, which holds one long, and keeps it for the
 * getter.
 */
package com.netease.nimlib.packet.response;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketReader;

@ResponseType(type = 23, codes = "3")
public class ClockResponse extends BaseResponse {
    private long timestamp;

    @Override
    public PacketReader parse(PacketReader reader) {
        timestamp = reader.readLong();
        // Returns null after the single read, so no reader is passed back to the caller.
        return null;
    }

    public long getTimestamp() {
        return timestamp;
    }
}

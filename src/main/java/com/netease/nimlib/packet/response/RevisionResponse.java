/*
 * Decodes type 23, code 16 responses by reading one long exposed through getTimestamp.
 */
package com.netease.nimlib.packet.response;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketReader;

@ResponseType(type = 23, codes = "16")
public class RevisionResponse extends BaseResponse {
    private long timestamp;

    public long getTimestamp() {
        // Returns 0 until parse has run.
        return timestamp;
    }

    @Override
    public PacketReader parse(PacketReader reader) {
        timestamp = reader.readLong();
        return null;
    }
}

/*
 * Decodes a type 6, code 18 response by reading one buffer and taking the string at key 2 and the
 * long at key 4 from it.
 */
package com.netease.nimlib.response.type6;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

@ResponseType(type = 6, codes = {"18"})
public class NamedTimestampResponse extends BaseResponse {

    private String name;
    private long timestamp;

    @Override
    public PacketReader parse(PacketReader payloadReader) {
        PacketBuffer buffer = PacketCodec.readBuffer(payloadReader);
        // Only keys 2 and 4 are read from the buffer.
        name = buffer.getString(2);
        timestamp = buffer.getLong(4);
        return null;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }
}

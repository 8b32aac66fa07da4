/*
 * Decodes a type-3 response with code 115 into a buffer followed by a long value. The fields are
 * read back through the getters after parse.
 */
package com.netease.nimlib.biz.response.auth;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

/**
 * Buffer + Long应答帧
 */
@ResponseType(type = 3, codes = "115")
public class BufferLongResponse115 extends BaseResponse {

    /**
     * These fields are package-private, so classes in this package can reach them without the
     * getters.
     */
    PacketBuffer buffer;
    long value;

    public PacketBuffer getBuffer() {
        return buffer;
    }

    public long getValue() {
        return value;
    }

    @Override
    public PacketReader parse(PacketReader reader) {
        // The buffer must be consumed before the long, because the reader walks the body in order.
        buffer = PacketCodec.readBuffer(reader);
        value = reader.readLong();
        return null;
    }
}

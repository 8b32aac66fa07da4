/*
 * Decodes the body of a type-3 response with code 109 into a buffer, read through
 * PacketCodec.readBuffer, and then a long value. Callers read both through the getters once parse
 * has run.
 */
package com.netease.nimlib.biz.response.auth;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

@ResponseType(type = 3, codes = "109")
public class BufferLongResponse109 extends BaseResponse {

    // Buffer + Long应答帧

    private PacketBuffer buffer;
    private long value;

    /**
     * Null until parse has filled it in.
     */
    public PacketBuffer getBuffer() {
        return buffer;
    }

    public long getValue() {
        return value;
    }

    @Override
    public PacketReader parse(PacketReader reader) {
        // The reads follow the order of the response body, buffer first and long second. Swapping
        // them would misread both fields.
        buffer = PacketCodec.readBuffer(reader);
        value = reader.readLong();
        return null;
    }

}

/*
 * Decodes a type-3 response with code 110 whose body is a single buffer. The buffer is read
 * through PacketCodec.readBuffer and exposed through getBuffer.
 */
package com.netease.nimlib.biz.response.auth;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

@ResponseType(type = 3, codes = "110")
public class BufferResponse110 extends BaseResponse {

    private PacketBuffer buffer;

    public PacketBuffer getBuffer() {
        return buffer;
    }

    @Override
    public PacketReader parse(PacketReader reader) {
        // The whole body is taken as one buffer. The field stays null if parse is never called.
        buffer = PacketCodec.readBuffer(reader);
        return null;
    }
}

/*
 * Decodes a type 12, code 103 response whose payload is a single buffer, which parse stores for
 * later retrieval through getBody.
 */
package com.netease.nimlib.response.type12;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

@ResponseType(type = 12, codes = {"103"})
public class BodyResponse extends BaseResponse{

    private PacketBuffer body;

    @Override
    public PacketReader parse(PacketReader payloadReader){
        // Reads exactly one buffer from the payload; any bytes after it are left unread.
        body = PacketCodec.readBuffer(payloadReader);
        return null;
    }

    public PacketBuffer getBody() {
        return body;
    }
}

/*
 * Decodes a response declared under type 7, code 14 by reading one buffer with
 * PacketCodec.readBuffer and keeping it undecoded for getBody.
 */
package com.netease.nimlib.protocol.frame.three;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

@ResponseType(type = 7, codes = "14")
public class BodyPacketL extends BaseResponse {
    /**
     * The field has package access, so other classes in this package can read or replace it
     * directly, bypassing getBody.
     */
    PacketBuffer body;

    public PacketBuffer getBody() {
        return body;
    }

    @Override
    public PacketReader parse(PacketReader reader) {
        body = PacketCodec.readBuffer(reader);
        return null;
    }
}

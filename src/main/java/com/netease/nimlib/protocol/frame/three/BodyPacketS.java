/*
 * Decodes responses declared under type 7 with either code 2 or code 101, so both codes are read
 * the same way: one buffer kept undecoded for getBody.
 */
package com.netease.nimlib.protocol.frame.three;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

@ResponseType(type = 7, codes = {"2","101"})
public class BodyPacketS extends BaseResponse {
    private PacketBuffer body;

    public PacketBuffer getBody() {
        return body;
    }

    @Override
    public PacketReader parse(PacketReader reader) {
        // The buffer is stored as read, and getBody returns null until parse runs; parse always
        // returns null.
        body = PacketCodec.readBuffer(reader);
        return null;
    }
}

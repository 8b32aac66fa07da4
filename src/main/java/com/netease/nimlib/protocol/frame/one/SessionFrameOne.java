/*
 * Decodes a response declared under type 0x16, code 1 by reading one buffer with
 * PacketCodec.readBuffer and keeping it whole for getBody, without picking out any of its fields.
 */
package com.netease.nimlib.protocol.frame.one;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

@ResponseType(type = 0x16, codes = "1")
public class SessionFrameOne extends BaseResponse {
    private PacketBuffer body;

    public PacketBuffer getBody() {
        return body;
    }

    @Override
    public PacketReader parse(PacketReader reader) {
        // The buffer is stored as read, and getBody returns null until parse has run; parse itself
        // always returns null.
        body = PacketCodec.readBuffer(reader);
        return null;
    }
}

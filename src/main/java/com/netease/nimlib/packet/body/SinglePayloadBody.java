/*
 * Reads the body as one property buffer via PacketCodec.readBuffer, with no error-code check, and
 * keeps it for getPayload.
 */
package com.netease.nimlib.packet.body;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;

/**
 * 包体格式为 SinglePayloadBody 的响应
 */
@ResponseType(type = 8, codes = "9")
public class SinglePayloadBody extends BaseResponse {
    /**
     * Null before parse runs. getPayload returns the parsed buffer itself, not a copy.
     */
    private PacketBuffer payload;

    public PacketBuffer getPayload() {
        return payload;
    }

    @Override
    public PacketReader parse(PacketReader reader) {
        payload = PacketCodec.readBuffer(reader);
        return null;
    }
}

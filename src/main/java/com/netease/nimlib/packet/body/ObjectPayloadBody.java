/*
 * Reads the whole body as one property buffer via PacketCodec.readBuffer and exposes it through
 * getPayload, with no check of the error code.
 */
package com.netease.nimlib.packet.body;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;

/**
 * 包体格式为 ObjectPayloadBody 的响应
 */
@ResponseType(type = 8, codes = "21")
public class ObjectPayloadBody extends BaseResponse {
    /**
     * Null until parse has run. A later parse replaces it.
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

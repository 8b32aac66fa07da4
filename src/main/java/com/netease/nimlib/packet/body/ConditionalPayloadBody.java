/*
 * Keeps one property buffer from the response body and reports special success for every response.
 */
package com.netease.nimlib.packet.body;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;

/**
 * 包体格式为 ConditionalPayloadBody 的响应
 */
@ResponseType(type = 8, codes = {"13"})
public class ConditionalPayloadBody extends BaseResponse {
    private PacketBuffer payload;

    public PacketBuffer getPayload() {
        return payload;
    }

    @Override
    public PacketReader parse(PacketReader reader) {
        // 错误码 808 时同样携带包体
        if (getErrorCode() == 808 || isHttpOk()) {
            payload = PacketCodec.readBuffer(reader);
        }
        return null;
    }

    @Override
    public boolean isSpecialSuccess() {
        // Returns true whatever the packet type or error code.
        return true;
    }
}

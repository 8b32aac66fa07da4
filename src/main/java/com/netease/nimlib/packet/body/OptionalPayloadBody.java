/*
 * Reads a property buffer when the response is HTTP-OK or has error code 810, and for packet type
 * 1 also a list after it. isSpecialSuccess is true for every response.
 */
package com.netease.nimlib.packet.body;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;

import java.util.ArrayList;
import java.util.List;

/**
 * 包体格式为 OptionalPayloadBody 的响应
 */
@ResponseType(type = 8, codes = {"1", "101"})
public class OptionalPayloadBody extends BaseResponse {
    private PacketBuffer payload;
    private List items;

    public PacketBuffer getPayload() {
        return payload;
    }

    @Override
    public PacketReader parse(PacketReader reader) {
        // 错误码 810 时同样携带包体
        if (isHttpOk() || getErrorCode() == 810) {
            payload = PacketCodec.readBuffer(reader);
            // Type 101 stops after the buffer, so items stays null and getItems returns null.
            if (getPacketType() == 1) {
                items = PacketCodec.readList(reader);
            }
        }
        return null;
    }

    // Hands back a new ArrayList, so callers changing it do not touch the parsed list.
    public ArrayList getItems() {
        if (items == null) {
            return null;
        }
        return new ArrayList<>(items);
    }

    @Override
    public boolean isSpecialSuccess() {
        return true;
    }
}

/*
 * Reads the body as a single long and exposes it through getValue. Before parse runs the value is
 * 0.
 */
package com.netease.nimlib.packet.body;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

import com.netease.nimlib.push.packet.codec.PacketReader;

/**
 * 包体格式为 LongValueBody 的响应
 */
@ResponseType(type = 8, codes = "25")
public class LongValueBody extends BaseResponse {
    private long value;

    public long getValue() {
        return value;
    }

    @Override
    public PacketReader parse(PacketReader reader) {
        value = reader.readLong();
        return null;
    }

}

/*
 * Decodes a type-3 response with code 15 carrying one long value, which is exposed through
 * getValue.
 */
package com.netease.nimlib.biz.response.auth;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketReader;

/**
 * 应答帧，long参数
 */
@ResponseType(type = 3, codes = "15")
public class LongResponse15 extends BaseResponse {

    private long value;

    public long getValue() {
        return value;
    }

    @Override
    public PacketReader parse(PacketReader reader) {
        // The body holds only this long. Before parse, getValue returns 0.
        value = reader.readLong();
        return null;
    }
}

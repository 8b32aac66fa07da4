/*
 * Decodes a type-3 response with code 10 whose body is a single long. The long is available
 * through getValue after parse.
 */
package com.netease.nimlib.biz.response.auth;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketReader;

@ResponseType(type = 3, codes = "10")
public class LongResponse10 extends BaseResponse {

    // Long应答帧
    private long value;

    public long getValue() {
        return value;
    }

    @Override
    public PacketReader parse(PacketReader reader) {
        // Reads one long. The value stays 0 if parse has not run.
        value = reader.readLong();
        return null;
    }
}

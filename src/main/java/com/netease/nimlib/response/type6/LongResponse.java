/*
 * Decodes a type 6, code 23 response whose payload is one long, read straight from the reader
 * without an enclosing buffer, and exposes it through getValue.
 */
package com.netease.nimlib.response.type6;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketReader;

@ResponseType(type = 6, codes = {"23"})
public class LongResponse extends BaseResponse {

    private long value;

    public long getValue() {
        return value;
    }

    @Override
    public PacketReader parse(PacketReader payloadReader) {
        value = payloadReader.readLong();
        return null;
    }
}

/*
 * Decodes a type 12, code 101 response made of a string, a single byte and a second string, read
 * in that fixed order by parse.
 */
package com.netease.nimlib.response.type12;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketReader;

@ResponseType(type = 12, codes = {"101"})
public class NamedByteResponse extends BaseResponse {

    private String name;
    private byte type;
    private String extra;

    @Override
    public PacketReader parse(PacketReader payloadReader) {
        // The three reads must keep this order because each one consumes the reader's next field.
        name = payloadReader.readString();
        type = payloadReader.readByte();
        extra = payloadReader.readString();
        return null;
    }

    public String getName() {
        return name;
    }

    public byte getType() {
        return type;
    }
}

/*
 * Decodes type 7, code 12 by reading one buffer and copying three tagged values out of it: name
 * from tag 2, detail from tag 11 and size as a long from tag 7.
 */
package com.netease.nimlib.protocol.frame.three;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

@ResponseType(type = 7, codes = "12")
public class NameDetailPacket extends BaseResponse {
    private String name;
    private String detail;
    private long size;

    @Override
    public PacketReader parse(PacketReader reader) {
        // Only these three tags are kept; anything else in the buffer is dropped once parse
        // returns.
        PacketBuffer buffer = PacketCodec.readBuffer(reader);
        name = buffer.getString(2);
        detail = buffer.getString(11);
        size = buffer.getLong(7);
        return null;
    }

    public String getName() {
        return name;
    }

    public String getDetail() {
        return detail;
    }

    public long getSize() {
        return size;
    }
}

/*
 * Decodes type 23 responses with code 5 or 103 into header and body PacketBuffer fields, read in
 * that order.
 */
package com.netease.nimlib.packet.response;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

@ResponseType(type = 23, codes = {"5", "103"})
public class PacketPairResponse extends BaseResponse {
    private PacketBuffer header;
    private PacketBuffer body;

    public PacketBuffer getHeader() {
        return header;
    }

    public PacketBuffer getBody() {
        return body;
    }

    @Override
    public PacketReader parse(PacketReader reader) {
        // Both buffers come off the same reader one after another, so the first one read is always
        // stored as the header.
        header = PacketCodec.readBuffer(reader);
        body = PacketCodec.readBuffer(reader);
        return null;
    }
}

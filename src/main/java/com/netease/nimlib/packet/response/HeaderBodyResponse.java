/*
 * Decodes type 23 responses with code 6 or 104 into two PacketBuffer fields, header then body.
 */
package com.netease.nimlib.packet.response;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

@ResponseType(type = 23, codes = {"6", "104"})
public class HeaderBodyResponse extends BaseResponse {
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
        // Header must be read before body because both come off the same reader in sequence;
        // swapping the lines would swap the fields.
        header = PacketCodec.readBuffer(reader);
        body = PacketCodec.readBuffer(reader);
        return null;
    }
}

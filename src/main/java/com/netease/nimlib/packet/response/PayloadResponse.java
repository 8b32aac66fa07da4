/*
 * Decodes type 23, code 8 responses by reading one buffer and wrapping it in a NetPayload.
 */
package com.netease.nimlib.packet.response;

import com.netease.nimlib.message.NetPayload;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

@ResponseType(type = 23, codes = "8")
public class PayloadResponse extends BaseResponse {
    private NetPayload payload;

    /**
     * Returns null until parse has run, since the field has no initial value.
     */
    public NetPayload getPayload() {
        return payload;
    }

    @Override
    public PacketReader parse(PacketReader reader) {
        PacketBuffer buffer = PacketCodec.readBuffer(reader);
        payload = new NetPayload(buffer);
        return null;
    }
}

/*
 * Decodes type 23, code 10 responses into one NetPayload built from a single buffer.
 */
package com.netease.nimlib.packet.response;

import com.netease.nimlib.message.NetPayload;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

@ResponseType(type = 23, codes = "10")
public class SinglePayloadResponse extends BaseResponse {
    private NetPayload payload;

    public NetPayload getPayload() {
        return payload;
    }

    @Override
    public PacketReader parse(PacketReader reader) {
        // Same layout as the code 8 response: exactly one buffer is read, then wrapped.
        PacketBuffer buffer = PacketCodec.readBuffer(reader);
        payload = new NetPayload(buffer);
        return null;
    }
}

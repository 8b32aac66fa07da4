/*
 * Decodes a type 4, code 13 response laid out as one buffer followed by a long timestamp.
 */
package com.netease.nimlib.response.type4;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

@ResponseType(type = 4, codes = {"13"})
public class BodyTimestampResponse extends BaseResponse{

    PacketBuffer body;
    long timestamp;

    public PacketBuffer getBody() {
        return body;
    }

    @Override
    public PacketReader parse(PacketReader payloadReader){
        // The buffer is read before the timestamp because the long follows it in the payload;
        // swapping the two reads would misread both values.
        body = PacketCodec.readBuffer(payloadReader);
        timestamp = payloadReader.readLong();
        return null;
    }

    public long getTimestamp() {
        return timestamp;
    }
}

/*
 * Decodes type 7, code 11 by reading one buffer and keeping only its tag 7 as a long.
 */
package com.netease.nimlib.protocol.frame.three;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;

@ResponseType(type = 7, codes = "11")
public class TimePacketO extends BaseResponse {
    private long time;

    public long getTime() {
        return time;
    }

    @Override
    public PacketReader parse(PacketReader reader) {
        // The rest of the buffer is discarded, and getTime returns the default 0 before parse
        // runs.
        time = PacketCodec.readBuffer(reader).getLong(7);
        return null;
    }
}

package com.netease.nimlib.push.link.response;

import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

/**
 * Heartbeat reply, 2/1: how many heartbeats the server has had on this link.
 */
@ResponseType(type = 2, codes = "1")
public class CountResponse extends BaseResponse {

    @Override
    public PacketReader parse(PacketReader reader) {
        // The count is read and dropped; nothing keeps it.
        reader.readInt();
        return null;
    }
}

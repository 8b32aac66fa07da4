/*
 * Decodes createRoom's reply, a single long read into timetag; parse returns null, and the getter
 * yields 0 before parsing.
 */
package com.netease.nimlib.avchat.protocol.response.video;

import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

/**
 * The answer to createRoom (9/13): when the server made the room.
 */
@ResponseType(type = 9, codes = {"13"})
public class AVChatNotifyListResponse extends BaseResponse {

    private long timetag;

    @Override
    public PacketReader parse(PacketReader reader) {
        timetag = reader.readLong();
        return null;
    }

    public long getTimetag() {
        return timetag;
    }
}

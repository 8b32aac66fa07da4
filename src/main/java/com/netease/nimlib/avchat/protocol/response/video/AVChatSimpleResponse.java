package com.netease.nimlib.avchat.protocol.response.video;

import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

/**
 * The bodiless answers: to an accept or reject (9/4), a hang-up (9/6), a control command (9/8)
 * and a detection upload (9/10).
 */
@ResponseType(type = 9, codes = {"4", "6", "8", "10"})
public class AVChatSimpleResponse extends BaseResponse {

    @Override
    public PacketReader parse(PacketReader reader) {
        // Nothing is read, since these answers carry no body.
        return null;
    }
}

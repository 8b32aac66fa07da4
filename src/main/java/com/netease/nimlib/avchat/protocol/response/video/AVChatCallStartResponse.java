package com.netease.nimlib.avchat.protocol.response.video;

import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

import java.util.List;

/**
 * The answer to keep-calling (9/3): the callees still to be called; empty once all answered.
 */
@ResponseType(type = 9, codes = {"3"})
public class AVChatCallStartResponse extends BaseResponse {

    private List<String> items;

    @Override
    public PacketReader parse(PacketReader reader) {
        // Read as a list of account strings; a list of size zero means every callee answered.
        items = PacketCodec.readList(reader);
        return null;
    }

    public List<String> getItems() {
        return items;
    }
}

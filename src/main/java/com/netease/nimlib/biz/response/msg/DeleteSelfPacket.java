/*
 * Turns the 7/24 push into a MsgDeleteSelfOption that a handler reads through getOption.
 * TaskDispatcher calls parse only for a successful response, so otherwise option stays null.
 */
package com.netease.nimlib.biz.response.msg;

import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.sdk.msg.model.MsgDeleteSelfOption;

/**
 * Another client of the account deleted a message for itself (7/24): one buffer.
 */
@ResponseType(type = 7, codes = "24")
public class DeleteSelfPacket extends BaseResponse {

    private MsgDeleteSelfOption option;

    @Override
    public PacketReader parse(PacketReader reader) {
        option = new MsgDeleteSelfOption(PacketCodec.readBuffer(reader));
        // Returns null because the body is a single buffer and nothing after it is read.
        return null;
    }

    public MsgDeleteSelfOption getOption() {
        return option;
    }
}

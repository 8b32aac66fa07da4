/*
 * Decodes type 23 responses with code 18 or 115 by reading two buffers in order, building a
 * MessageKey from the first and a PinOption from the second.
 */
package com.netease.nimlib.packet.response;

import com.netease.nimlib.message.PinOption;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.sdk.msg.model.MessageKey;

@ResponseType(type = 23, codes = {"18", "115"})
public class KeyNoticeResponse extends BaseResponse {
    private MessageKey messageKey;
    private PinOption notice;

    @Override
    public PacketReader parse(PacketReader reader) {
        PacketBuffer buffer = PacketCodec.readBuffer(reader);
        messageKey = new MessageKey(buffer);
        // Reassigning the local does not affect the MessageKey already built from the first
        // buffer.
        buffer = PacketCodec.readBuffer(reader);
        notice = new PinOption(buffer);
        return null;
    }

    public MessageKey getMessageKey() {
        return messageKey;
    }

    public PinOption getNotice() {
        return notice;
    }
}

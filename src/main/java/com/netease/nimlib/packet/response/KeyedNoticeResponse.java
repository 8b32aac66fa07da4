/*
 * Decodes type 23 responses with code 20 or 117 into a MessageKey and a PinOption built from two
 * consecutive buffers.
 */
package com.netease.nimlib.packet.response;

import com.netease.nimlib.message.PinOption;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.sdk.msg.model.MessageKey;

@ResponseType(type = 23, codes = {"20", "117"})
public class KeyedNoticeResponse extends BaseResponse {
    private MessageKey key;
    private PinOption notice;

    @Override
    public PacketReader parse(PacketReader reader) {
        // The first buffer is the key and the second the notice; reading them the other way round
        // would feed each constructor the wrong data.
        PacketBuffer keyBuffer = PacketCodec.readBuffer(reader);
        this.key = new MessageKey(keyBuffer);
        PacketBuffer noticeBuffer = PacketCodec.readBuffer(reader);
        this.notice = new PinOption(noticeBuffer);
        return null;
    }

    public MessageKey getKey() {
        return key;
    }

    public PinOption getNotice() {
        return notice;
    }
}

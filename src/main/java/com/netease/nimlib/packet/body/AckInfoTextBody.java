/*
 * Decodes a response body into one team message ack record and an extra text string. A property
 * buffer comes first, then two account lists, and the record's id is the buffer's long at key 0
 * turned into a decimal string.
 */
package com.netease.nimlib.packet.body;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.sdk.msg.model.TeamMsgAckInfo;

import java.util.List;

/**
 * 包体格式为 AckInfoTextBody 的响应
 */
@ResponseType(type = 8, codes = "30")
public class AckInfoTextBody extends BaseResponse {

    private TeamMsgAckInfo ackInfo;
    private String extraText;

    @Override
    public PacketReader parse(PacketReader reader) {
        PacketBuffer packetBuffer = PacketCodec.readBuffer(reader);
        // The text and the key 102 string come from the same buffer, which is read before either
        // list.
        extraText = packetBuffer.getString(104);
        List readAccounts = PacketCodec.readList(reader);
        // The first list goes into the read-accounts slot and the second into the unread slot, so
        // the two reads must follow the wire order.
        List unReadAccounts = PacketCodec.readList(reader);
        ackInfo = new TeamMsgAckInfo(String.valueOf(packetBuffer.getLong(0)), packetBuffer.getString(102), readAccounts,
                unReadAccounts);
        return null;
    }

    public TeamMsgAckInfo getAckInfo() {
        return ackInfo;
    }

    public String getExtraText() {
        return extraText;
    }
}

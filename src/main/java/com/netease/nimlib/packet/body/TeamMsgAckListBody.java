/*
 * Decodes a count-prefixed sequence of property buffers into a list of team message ack records,
 * one per buffer, in read order.
 */
package com.netease.nimlib.packet.body;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.sdk.msg.model.TeamMsgAckInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 包体格式为 TeamMsgAckListBody 的响应
 */
@ResponseType(type = 8, codes = "29")
public class TeamMsgAckListBody extends BaseResponse {
    private List ackInfos;

    @Override
    public PacketReader parse(PacketReader reader) {
        int infoSize = reader.readInt();
        ackInfos = new ArrayList();
        for (int i = 0; i < infoSize; i++) {
            PacketBuffer packetBuffer = PacketCodec.readBuffer(reader);
            // The long at key 0 becomes the id string and the string at key 102 the next argument.
            // The lists at keys 100 and 101 fill the last two, the same layout
            // TeamMsgAckInfoListBody uses.
            TeamMsgAckInfo teamMsgAckInfo = new TeamMsgAckInfo(String.valueOf(packetBuffer.getLong(0)), packetBuffer.getString(
                    102), packetBuffer.getList(100), packetBuffer.getList(101));
            ackInfos.add(teamMsgAckInfo);
        }
        return null;
    }

    public List getAckInfos() {
        // Returns the parsed list itself, or null before parse runs.
        return ackInfos;
    }
}

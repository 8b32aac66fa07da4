/*
 * Reads a count and then that many property buffers, turning each into a team message ack record
 * held in a list.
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
 * 包体格式为 TeamMsgAckInfoListBody 的响应
 */
@ResponseType(type = 8, codes = "31")
public class TeamMsgAckInfoListBody extends BaseResponse {
    private List ackInfos;

    @Override
    public PacketReader parse(PacketReader reader) {
        int infoSize = reader.readInt();
        // A count of zero or less yields an empty list.
        ackInfos = new ArrayList();
        for (int i = 0; i < infoSize; i++) {
            PacketBuffer packetBuffer = PacketCodec.readBuffer(reader);
            // The id is the long at key 0 as a decimal string, so 42 becomes "42". The lists at
            // keys 100 and 101 sit in the argument slots where AckInfoTextBody passes its read and
            // unread account lists.
            TeamMsgAckInfo teamMsgAckInfo = new TeamMsgAckInfo(String.valueOf(packetBuffer.getLong(0)), packetBuffer.getString(
                    102), packetBuffer.getList(100), packetBuffer.getList(101));
            ackInfos.add(teamMsgAckInfo);
        }
        return null;
    }

    public List getAckInfos() {
        return ackInfos;
    }
}

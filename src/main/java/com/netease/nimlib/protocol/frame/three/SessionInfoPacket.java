/*
 * Decodes type 7, code 116 as a byte type, a string session id and a long time, read directly from
 * the reader in that order.
 */
package com.netease.nimlib.protocol.frame.three;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

@ResponseType(type = 7, codes = "116")
public class SessionInfoPacket extends BaseResponse {
    private byte type;
    private String sessionId;
    private long time;

    @Override
    public PacketReader parse(PacketReader reader) {
        type = reader.readByte();
        sessionId = reader.readString();
        time = reader.readLong();
        return null;
    }

    /**
     * The mapping runs on each call from the stored byte: 0 gives P2P, 1 gives Team, and any other
     * value, such as 2 or -1, gives None.
     */
    public SessionTypeEnum getSessionType() {
        if (type == 0) {
            return SessionTypeEnum.P2P;
        } else if (type == 1) {
            return SessionTypeEnum.Team;
        } else {
            return SessionTypeEnum.None;
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getTime() {
        return time;
    }
}

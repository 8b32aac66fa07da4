package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.io.Serializable;

/**
 * A session whose roaming messages did not all come at sync: older ones stay at the server,
 * before the message of the time and server id. Tags 0 session type, 1 session id, 7 time,
 * 12 server id.
 */
public class RoamMsgHasMoreOption implements Serializable {

    private final SessionTypeEnum sessionType;
    private final String sessionId;
    private final long time;
    private final long serverId;

    public RoamMsgHasMoreOption(PacketBuffer buffer) {
        // An unknown type value becomes None, never null.
        sessionType = SessionTypeEnum.typeOfValue(buffer.getInteger(0));
        sessionId = buffer.getString(1);
        // Time and server id mark the message before which older messages still wait at the
        // server. A history query anchors there.
        time = buffer.getLong(7);
        serverId = buffer.getLong(12);
    }

    public SessionTypeEnum getSessionType() {
        return sessionType;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getTime() {
        return time;
    }

    public long getServerId() {
        return serverId;
    }
}

package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

/**
 * A message this account deleted for itself on some client: tags 0 session type, 1 session id,
 * 7 message time, 11 message uuid, 12 server id, 21 when it was deleted.
 */
public class MsgDeleteSelfOption {

    private final SessionTypeEnum type;
    private final String sessionId;
    private final long deleteMsgCreateTime;
    private final String deleteMsgClientId;
    private final long time;

    public MsgDeleteSelfOption(PacketBuffer buffer) {
        // Unlike MessageKey, a missing tag 0 leaves type null, not None, so callers must check for
        // null.
        type = buffer.has(0) ? SessionTypeEnum.typeOfValue(buffer.getInteger(0)) : null;
        sessionId = buffer.getString(1);
        // Tag 7 is the deleted message's own time. Tag 21, read into time, is when it was deleted.
        deleteMsgCreateTime = buffer.getLong(7);
        deleteMsgClientId = buffer.getString(11);
        time = buffer.getLong(21);
    }

    public SessionTypeEnum getType() {
        return type;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getDeleteMsgCreateTime() {
        return deleteMsgCreateTime;
    }

    public String getDeleteMsgClientId() {
        return deleteMsgClientId;
    }

    public long getTime() {
        return time;
    }
}

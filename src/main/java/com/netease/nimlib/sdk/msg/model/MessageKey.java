package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.io.Serializable;

/**
 * What names one message at the server: its session type, sender, receiver, time, server id and
 * client id (uuid). In a packet it has the tags of a message: 0 session type, 1 receiver,
 * 2 sender, 7 time, 11 uuid, 12 server id.
 */
public class MessageKey implements Serializable {

    private final SessionTypeEnum sessionType;
    private final String fromAccount;
    private final String toAccount;
    private final long time;
    private final long serverId;
    private final String uuid;

    /**
     * The arguments are stored as given, and nulls are kept. Note that the order differs from the
     * field order.
     */
    public MessageKey(SessionTypeEnum sessionType, String toAccount, String uuid, long time, long serverId,
                      String fromAccount) {
        this.sessionType = sessionType;
        this.toAccount = toAccount;
        this.uuid = uuid;
        this.time = time;
        this.serverId = serverId;
        this.fromAccount = fromAccount;
    }

    /**
     * Tags map to arguments out of tag order: 0 type, 1 receiver, 11 uuid, 7 time, 12 server id, 2
     * sender.
     */
    public MessageKey(PacketBuffer buffer) {
        // An unknown session type value becomes None here.
        this(SessionTypeEnum.typeOfValue(buffer.getInteger(0)), buffer.getString(1), buffer.getString(11),
                buffer.getLong(7), buffer.getLong(12), buffer.getString(2));
    }

    public SessionTypeEnum getSessionType() {
        return sessionType;
    }

    public String getFromAccount() {
        return fromAccount;
    }

    public String getToAccount() {
        return toAccount;
    }

    public long getTime() {
        return time;
    }

    public long getServerId() {
        return serverId;
    }

    public String getUuid() {
        return uuid;
    }
}

/*
 * Value object built from a tagged PacketBuffer. Identity in equals and hashCode rests on the
 * client id alone, so two entries with the same id but another type or login time count as one in
 * sets.
 */
package com.netease.nimlib.biz;

import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.sdk.auth.OnlineClient;

import java.io.Serializable;

/**
 * A client logged in with the account, as the server lists it: {1: client id, 2: client type,
 * 3: login time}.
 */
public class ClientInfo implements OnlineClient, Serializable {

    public static final int TYPE_ANDROID = 1;

    private final String clientId;
    private final int clientType;
    private final long loginTime;

    public ClientInfo(PacketBuffer buffer) {
        clientId = buffer.getString(1);
        clientType = buffer.getInteger(2);
        loginTime = buffer.getLong(3);
    }

    public String getClientId() {
        return clientId;
    }

    @Override
    public boolean equals(Object o) {
        // Never equal to null or to a non-ClientInfo; clientId must be non-null, since both equals
        // and hashCode call methods on it.
        return o instanceof ClientInfo && ((ClientInfo) o).clientId.equals(clientId);
    }

    @Override
    public int hashCode() {
        return clientId.hashCode();
    }

    @Override
    public String toString() {
        return "client " + clientId + " (type " + clientType + ", since " + loginTime + ")";
    }
}

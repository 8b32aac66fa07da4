package com.netease.nimlib.sdk.passthrough.model;

import com.netease.nimlib.push.packet.marshal.PacketBuffer;

/**
 * Data the app's own server sends to this account through the IM server: tags 1 sender,
 * 2 body, 3 time.
 */
public class PassthroughNotifyData {

    private String fromAccount;
    private String body;
    private long time;

    /**
     * The fields are private and have no setters, so this is the only way to fill them.
     */
    public static PassthroughNotifyData fromProperty(PacketBuffer buffer) {
        PassthroughNotifyData data = new PassthroughNotifyData();
        data.fromAccount = buffer.getString(1);
        data.body = buffer.getString(2);
        data.time = buffer.getLong(3);
        return data;
    }

    public String getFromAccount() {
        return fromAccount;
    }

    public String getBody() {
        return body;
    }

    public long getTime() {
        return time;
    }
}

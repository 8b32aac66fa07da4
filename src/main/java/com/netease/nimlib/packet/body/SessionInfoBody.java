/*
 * Reads, in wire order, a session id string, a count-prefixed list of property buffers, a long
 * timestamp and a boolean flag, and exposes each through a getter.
 */
package com.netease.nimlib.packet.body;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;

import java.util.ArrayList;
import java.util.List;

/**
 * 包体格式为 SessionInfoBody 的响应
 */
@ResponseType(type = 8, codes = {"11", "111"})
public class SessionInfoBody extends BaseResponse {

    private String sessionId;
    private List tokens;
    private long timestamp;
    // Stays false until parse reads the trailing boolean.
    private boolean enabled = false;

    @Override
    public PacketReader parse(PacketReader reader) {
        sessionId = reader.readString();
        // Every step consumes from the same reader, so moving any read would shift each later
        // field. A count of zero gives an empty token list, and the timestamp follows the count
        // directly.
        int tokenSize = reader.readInt();
        tokens = new ArrayList();
        for (int i = 0; i < tokenSize; i++) {
            PacketBuffer packetBuffer = PacketCodec.readBuffer(reader);
            tokens.add(packetBuffer);
        }
        timestamp = reader.readLong();
        enabled = reader.readBoolean();
        return null;
    }

    public String getSessionId() {
        return sessionId;
    }

    public List getTokens() {
        return tokens;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

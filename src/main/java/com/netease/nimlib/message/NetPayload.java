package com.netease.nimlib.message;

import com.netease.nimlib.push.packet.marshal.PacketBuffer;

/**
 * A payload of a message-service reply, kept as the server's tag values.
 */
public class NetPayload {

    private final PacketBuffer buffer;

    public NetPayload(PacketBuffer buffer) {
        // Keeps the given buffer itself, so later changes to it show here.
        this.buffer = buffer;
    }

    public PacketBuffer getBuffer() {
        return buffer;
    }
}

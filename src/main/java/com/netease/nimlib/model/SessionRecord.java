package com.netease.nimlib.model;

import com.netease.nimlib.push.packet.marshal.PacketBuffer;

/**
 * A session's record in a list the server sends, kept as its tag values.
 */
public class SessionRecord {

    /**
     * The session record's raw tag values; this class only holds the buffer.
     */
    private final PacketBuffer buffer;

    public SessionRecord(PacketBuffer buffer) {
        this.buffer = buffer;
    }
}

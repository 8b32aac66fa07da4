package com.netease.nimlib.model;

import com.netease.nimlib.push.packet.marshal.PacketBuffer;

/**
 * A record of a list the server sends, kept as its tag values.
 */
public class PlainRecord {

    /**
     * The record's raw tag values; this class only holds the buffer.
     */
    private final PacketBuffer buffer;

    public PlainRecord(PacketBuffer buffer) {
        this.buffer = buffer;
    }
}

/*
 * Wraps the body array in a little-endian ByteBuffer and reads values one after another from its
 * position. Each read moves past what it returns, so the calls must follow the writer's field
 * order.
 */
package com.netease.nimlib.push.packet.codec;

import com.netease.nimlib.push.packet.marshal.Marshallable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads a packet body in the order and encoding that {@link com.netease.nimlib.push.packet.pack.Packer}
 * writes it. Reading past the end throws {@link java.nio.BufferUnderflowException}.
 */
public class PacketReader {

    private final ByteBuffer buffer;

    public PacketReader(byte[] body) {
        buffer = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
    }

    public byte readByte() {
        return buffer.get();
    }

    public boolean readBoolean() {
        return buffer.get() != 0;
    }

    public int readInt() {
        return buffer.getInt();
    }

    public long readLong() {
        return buffer.getLong();
    }

    public int readSize() {
        return buffer.getInt();
    }

    /**
     * A string is an int32 byte count followed by that many UTF-8 bytes; for example, count 3
     * followed by the bytes a, b, c reads as "abc".
     */
    public String readString() {
        byte[] bytes = new byte[readSize()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public int available() {
        return buffer.remaining();
    }

    /**
     * Passes this reader to the value, which reads its own fields starting at the current
     * position.
     */
    public void unmarshal(Marshallable value) {
        value.unmarshal(this);
    }

    public void readInto(Marshallable value) {
        unmarshal(value);
    }
}

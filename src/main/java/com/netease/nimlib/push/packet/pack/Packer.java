/*
 * Builds a packet body in a growable little-endian heap buffer: each put first reserves room, then
 * writes its value at the current position, and toByteArray copies out what has been written so
 * far.
 */
package com.netease.nimlib.push.packet.pack;

import com.netease.nimlib.push.packet.marshal.Marshallable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Writes a packet body, little-endian: byte and boolean take 1 byte, int and size 4, long 8; a
 * string is its size in bytes and its UTF-8 bytes (null is written as empty).
 */
public class Packer {

    private ByteBuffer buffer = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);

    /**
     * Grows to the larger of double the capacity and exactly what is needed. For example, capacity
     * 64, position 60 and 8 bytes gives max(128, 68) = 128. The flip limits the copy to the bytes
     * already written.
     */
    private ByteBuffer room(int bytes) {
        if (buffer.remaining() < bytes) {
            ByteBuffer larger = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + bytes))
                    .order(ByteOrder.LITTLE_ENDIAN);
            buffer.flip();
            larger.put(buffer);
            buffer = larger;
        }
        return buffer;
    }

    public void put(byte value) {
        room(1).put(value);
    }

    public void put(boolean value) {
        put((byte) (value ? 1 : 0));
    }

    public void put(int value) {
        room(4).putInt(value);
    }

    public void put(long value) {
        room(8).putLong(value);
    }

    public void put(String value) {
        // Null and empty strings both come out as a size of 0 followed by no bytes.
        byte[] bytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        putSize(bytes.length);
        room(bytes.length).put(bytes);
    }

    public void put(Marshallable value) {
        value.marshal(this);
    }

    public void putSize(int size) {
        put(size);
    }

    public byte[] toByteArray() {
        byte[] bytes = new byte[buffer.position()];
        System.arraycopy(buffer.array(), 0, bytes, 0, bytes.length);
        return bytes;
    }
}

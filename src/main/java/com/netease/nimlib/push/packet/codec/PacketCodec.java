/*
 * Reads and writes counted lists in a packet body through PacketReader and Packer. Each list is a
 * size followed by that many items, either strings or PacketBuffer property maps. Reads consume
 * the reader in order, so each call must come exactly where the body holds that value.
 */
package com.netease.nimlib.push.packet.codec;

import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.pack.Packer;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the counted values of a body: a list is its size followed by its items.
 */
public final class PacketCodec {

    public static PacketBuffer readBuffer(PacketReader reader) {
        PacketBuffer buffer = new PacketBuffer();
        reader.unmarshal(buffer);
        return buffer;
    }

    /**
     * The list is presized with the read size, so a negative size throws IllegalArgumentException
     * before any item is read.
     */
    public static List<String> readList(PacketReader reader) {
        int size = reader.readSize();
        List<String> items = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            items.add(reader.readString());
        }
        return items;
    }

    public static int readSize(PacketReader reader) {
        return reader.readSize();
    }

    public static int readListSize(PacketReader reader) {
        return reader.readSize();
    }

    /** Writes each item as a string. */
    public static void putList(Packer packer, List<?> items) {
        // A null list is written as size 0, so it reads back as an empty list rather than null.
        packer.putSize(items == null ? 0 : items.size());
        if (items != null) {
            for (Object item : items) {
                packer.put(String.valueOf(item));
            }
        }
    }

    /**
     * The buffers list must be non-null; each buffer then writes its own size and tag/value pairs
     * after the list size.
     */
    public static void encodeList(Packer packer, List<PacketBuffer> buffers) {
        packer.putSize(buffers.size());
        for (PacketBuffer buffer : buffers) {
            packer.put(buffer);
        }
    }
}

/*
 * Uses the same layout as the string map, but each value is an int64. Reading clears and refills
 * the single map that getMap returns, so anyone holding that map sees the new contents.
 */
package com.netease.nimlib.push.packet.marshal;

import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.pack.Packer;

import java.util.HashMap;
import java.util.Map;

/**
 * A counted map of string keys to long values: size, then (key, value) pairs.
 */
public class MapReader implements Marshallable {

    private final Map<String, Long> map = new HashMap<>();

    public Map<String, Long> getMap() {
        return map;
    }

    @Override
    public void marshal(Packer packer) {
        packer.putSize(map.size());
        for (Map.Entry<String, Long> entry : map.entrySet()) {
            packer.put(entry.getKey());
            // The cast unboxes the value so that the long overload is chosen; a null value would
            // throw NullPointerException here.
            packer.put((long) entry.getValue());
        }
    }

    @Override
    public void unmarshal(PacketReader reader) {
        map.clear();
        int size = reader.readSize();
        for (int i = 0; i < size; i++) {
            // Arguments are evaluated left to right, so the key string is read before its long.
            map.put(reader.readString(), reader.readLong());
        }
    }
}

/*
 * Writes a string map as a count and then key/value string pairs, and reads it back into a new
 * HashMap. The order of pairs on the wire follows the map's iteration order.
 */
package com.netease.nimlib.push.packet.marshal;

import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.pack.Packer;

import java.util.HashMap;
import java.util.Map;

/**
 * A counted map of string keys to string values: size, then (key, value) pairs.
 */
public class MapHolder implements Marshallable {

    public Map<String, String> map = new HashMap<>();

    @Override
    public void marshal(Packer packer) {
        packer.putSize(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            packer.put(entry.getKey());
            packer.put(entry.getValue());
        }
    }

    @Override
    public void unmarshal(PacketReader reader) {
        // Replacing the map instead of clearing it leaves unchanged any map a caller took from the
        // field earlier.
        map = new HashMap<>();
        int size = reader.readSize();
        for (int i = 0; i < size; i++) {
            // Java evaluates arguments left to right, so the key is read before its value.
            map.put(reader.readString(), reader.readString());
        }
    }
}

/*
 * Stores tag/value properties in a TreeMap keyed by tag. marshal therefore writes them in
 * ascending tag order, and the index accessors walk the same order. The typed setters turn numbers
 * into decimal strings, and the typed getters parse them back, returning 0 when the tag is absent
 * or its text is not a number.
 */
package com.netease.nimlib.push.packet.marshal;

import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.pack.Packer;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Tag to value property map, the common record of packet bodies. Values are kept as strings; on
 * the wire it is a size followed by (tag:int32, value:string) pairs. An absent tag reads as null,
 * 0 or an empty list; a null value is not stored.
 */
public class PacketBuffer implements Marshallable {

    private final TreeMap<Integer, String> values = new TreeMap<>();

    public void put(int tag, String value) {
        if (value != null) {
            values.put(tag, value);
        }
    }

    public void put(int tag, int value) {
        values.put(tag, Integer.toString(value));
    }

    public void put(int tag, long value) {
        values.put(tag, Long.toString(value));
    }

    public void putString(int tag, String value) {
        put(tag, value);
    }

    public void putInt(int tag, int value) {
        put(tag, value);
    }

    public void putLong(int tag, long value) {
        put(tag, value);
    }

    public String getString(int tag) {
        return values.get(tag);
    }

    public int getInteger(int tag) {
        try {
            // Integer.parseInt(null) also throws NumberFormatException, so an absent tag gives 0
            // just as text like "abc" or "12345678901", which is out of int range, does.
            return Integer.parseInt(values.get(tag));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getInt(int tag) {
        return getInteger(tag);
    }

    public long getLong(int tag) {
        try {
            // Follows the same rule as getInteger: an absent tag, non-numeric text or a value
            // beyond the long range gives 0.
            return Long.parseLong(values.get(tag));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A value holding a JSON array of strings, such as a list of accounts. */
    public List<String> getList(int tag) {
        List<String> items = new ArrayList<>();
        String value = values.get(tag);
        if (value == null) {
            return items;
        }
        // If parsing fails, the items added before the failure are returned and the rest are
        // dropped. Text that is not a JSON array gives an empty list.
        try {
            JSONArray array = new JSONArray(value);
            for (int i = 0; i < array.length(); i++) {
                items.add(array.getString(i));
            }
        } catch (JSONException ignored) {
        }
        return items;
    }

    public boolean has(int tag) {
        return values.containsKey(tag);
    }

    public int size() {
        return values.size();
    }

    public int tagAt(int index) {
        // Copies every key into a new array on each call, so walking all indexes costs quadratic
        // time. Index 0 is the smallest tag.
        return (Integer) values.keySet().toArray()[index];
    }

    public String valueAt(int index) {
        return (String) values.values().toArray()[index];
    }

    @Override
    public void marshal(Packer packer) {
        packer.putSize(values.size());
        for (Map.Entry<Integer, String> entry : values.entrySet()) {
            packer.put((int) entry.getKey());
            packer.put(entry.getValue());
        }
    }

    @Override
    public void unmarshal(PacketReader reader) {
        // Clearing first stops tags from an earlier read from lingering; if a tag is repeated on
        // the wire, its last value wins.
        values.clear();
        int size = reader.readSize();
        for (int i = 0; i < size; i++) {
            int tag = reader.readInt();
            values.put(tag, reader.readString());
        }
    }

    @Override
    public String toString() {
        return values.toString();
    }
}

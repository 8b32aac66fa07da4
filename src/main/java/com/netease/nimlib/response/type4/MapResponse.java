/*
 * Decodes a type 4, code 14 response made of two maps and a trailing long timestamp, read in that
 * order from one reader.
 */
package com.netease.nimlib.response.type4;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.MapHolder;
import com.netease.nimlib.push.packet.marshal.MapReader;

import java.util.Map;

@ResponseType(type = 4, codes = {"14"})
public class MapResponse extends BaseResponse {

    private Map primaryMap;
    private Map secondaryMap;
    private long timestamp;

    @Override
    public PacketReader parse(PacketReader payloadReader) {
        // The first map is unmarshalled through MapHolder and taken from its public map field.
        MapHolder primaryMapHolder = new MapHolder();
        payloadReader.unmarshal(primaryMapHolder);
        primaryMap = primaryMapHolder.map;

        // The second map uses MapReader and its getMap accessor; both unmarshal calls advance the
        // same reader, so their order must match the payload.
        MapReader secondaryMapReader = new MapReader();
        payloadReader.unmarshal(secondaryMapReader);
        secondaryMap = secondaryMapReader.getMap();

        // The timestamp is read last, after both maps.
        timestamp = payloadReader.readLong();
        return null;
    }

    public Map getPrimaryMap() {
        return primaryMap;
    }

    public Map getSecondaryMap() {
        return secondaryMap;
    }

    public long getTimestamp() {
        return timestamp;
    }
}

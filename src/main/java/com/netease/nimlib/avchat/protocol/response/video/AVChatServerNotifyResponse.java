package com.netease.nimlib.avchat.protocol.response.video;

import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.MapReader;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

import java.util.Map;

/**
 * The accounts of uids this client asked for with 9/16 (push 9/15).
 */
@ResponseType(type = 9, codes = {"15"})
public class AVChatServerNotifyResponse extends BaseResponse {

    private Map<String, Long> uidMapping;

    @Override
    public PacketReader parse(PacketReader reader) {
        uidMapping = readUidMap(reader);
        return null;
    }

    public Map<String, Long> getUidMapping() {
        return uidMapping;
    }

    /** A uid map as the call packets carry it: its size, then each account and its uid. */
    static Map<String, Long> readUidMap(PacketReader reader) {
        MapReader map = new MapReader();
        reader.unmarshal(map);
        return map.getMap();
    }
}

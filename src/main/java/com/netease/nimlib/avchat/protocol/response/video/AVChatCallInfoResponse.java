package com.netease.nimlib.avchat.protocol.response.video;

import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

import java.util.Map;

/**
 * The answer to joining a room (9/14): its channel, when, this account's uid in it, the uids of
 * the room's accounts, the RTC config (local extra) and the room's extension.
 */
@ResponseType(type = 9, codes = {"14"})
public class AVChatCallInfoResponse extends BaseResponse {

    private long channelId;
    private long timeTag;
    private long peerUid;
    private String localExtra;
    private String extra;
    private Map<String, Long> uidMap;

    @Override
    public PacketReader parse(PacketReader reader) {
        // Fields are read in wire order. Moving one read shifts every field after it.
        channelId = reader.readLong();
        timeTag = reader.readLong();
        peerUid = reader.readLong();
        localExtra = reader.readString();
        extra = reader.readString();
        // Uses the same map layout as 9/1, 9/2 and 9/15, through the shared reader.
        uidMap = AVChatServerNotifyResponse.readUidMap(reader);
        return null;
    }

    public long getChannelId() {
        return channelId;
    }

    public long getTimeTag() {
        return timeTag;
    }

    public long getPeerUid() {
        return peerUid;
    }

    public String getLocalExtra() {
        return localExtra;
    }

    public String getExtra() {
        return extra;
    }

    public Map<String, Long> getUidMap() {
        return uidMap;
    }
}

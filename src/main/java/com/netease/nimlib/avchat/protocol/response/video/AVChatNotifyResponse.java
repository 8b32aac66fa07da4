package com.netease.nimlib.avchat.protocol.response.video;

import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

import java.util.Map;

/**
 * The server's answer to a call (9/1): the channel it made, when, this account's uid in it and the
 * uids of all its accounts, the callee, and the channel's RTC config (local extra).
 */
@ResponseType(type = 9, codes = {"1"})
public class AVChatNotifyResponse extends BaseResponse {

    private long channelId;
    private long timeTag;
    private long peerUid;
    private String account;
    private String localExtra;
    private String remoteExtra;
    private Map<String, Long> extras;

    @Override
    public PacketReader parse(PacketReader reader) {
        // Same leading three longs as 9/14. Here the callee's account comes before the two
        // strings.
        channelId = reader.readLong();
        timeTag = reader.readLong();
        peerUid = reader.readLong();
        account = reader.readString();
        localExtra = reader.readString();
        remoteExtra = reader.readString();
        // Filled by readUidMap: each account of the channel with its uid.
        extras = AVChatServerNotifyResponse.readUidMap(reader);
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

    public String getAccount() {
        return account;
    }

    public String getLocalExtra() {
        return localExtra;
    }

    public String getRemoteExtra() {
        return remoteExtra;
    }

    public Map<String, Long> getExtras() {
        return extras;
    }
}

package com.netease.nimlib.avchat.protocol.response.video;

import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

import java.util.List;
import java.util.Map;

/**
 * An incoming call (push 9/2): the channel, when, the kind of call, the caller, this account's uid
 * in the channel and the uids of its accounts, the callee list, the RTC config (local extra), the
 * caller's extension (remote extra), and whether the call was made while this client was away.
 */
@ResponseType(type = 9, codes = {"2"})
public class AVChatOnlineCallResponse extends BaseResponse {

    private long channelId;
    private long timeTag;
    private byte callType;
    private String account;
    private long peerUid;
    private String localExtra;
    private String remoteExtra;
    private List<String> userList;
    private Map<String, Long> extras;
    private boolean offline;

    @Override
    public PacketReader parse(PacketReader reader) {
        // Unlike 9/1, the call type and caller's account come between the time and this account's
        // uid.
        channelId = reader.readLong();
        timeTag = reader.readLong();
        callType = reader.readByte();
        account = reader.readString();
        peerUid = reader.readLong();
        localExtra = reader.readString();
        remoteExtra = reader.readString();
        // The callee list uses the same string-list reader as 9/3.
        userList = PacketCodec.readList(reader);
        // Filled by readUidMap: each account of the channel with its uid.
        extras = AVChatServerNotifyResponse.readUidMap(reader);
        // Read last, after the uid map, so any change in the map's layout shifts this flag.
        offline = reader.readBoolean();
        return null;
    }

    public long getChannelId() {
        return channelId;
    }

    public long getTimeTag() {
        return timeTag;
    }

    public byte getCallType() {
        return callType;
    }

    public String getAccount() {
        return account;
    }

    public long getPeerUid() {
        return peerUid;
    }

    public String getLocalExtra() {
        return localExtra;
    }

    public String getRemoteExtra() {
        return remoteExtra;
    }

    public List<String> getUserList() {
        return userList;
    }

    public Map<String, Long> getExtras() {
        return extras;
    }

    public boolean isOffline() {
        return offline;
    }
}

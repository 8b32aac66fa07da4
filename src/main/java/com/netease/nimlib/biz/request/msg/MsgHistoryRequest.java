package com.netease.nimlib.biz.request.msg;

import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

/**
 * Asks for a session's history at the server (7/6): its messages from fromTime to endTime (0 for
 * now), at most limit of them, newest first unless reverse. With persist the messages not held
 * yet are saved when they come (MsgStatusHandler). One buffer: 0 session type, 1 session id,
 * 2 from time, 3 end time, 4 limit, 5 reverse (0 or 1).
 */
public class MsgHistoryRequest extends Session {

    private final String sessionId;
    private final SessionTypeEnum sessionType;
    private final long fromTime;
    private final long endTime;
    private final int limit;
    private final boolean reverse;
    /**
     * Not packed into the request; it stays on the client and is read through shouldPersist.
     */
    private final boolean persist;

    public MsgHistoryRequest(String sessionId, SessionTypeEnum sessionType, long fromTime, long endTime, int limit,
                             boolean reverse, boolean persist) {
        this.sessionId = sessionId;
        this.sessionType = sessionType;
        this.fromTime = fromTime;
        this.endTime = endTime;
        this.limit = limit;
        this.reverse = reverse;
        this.persist = persist;
    }

    @Override
    public byte getServiceId() {
        return 7;
    }

    @Override
    public byte getCommandId() {
        return 6;
    }

    @Override
    public Packer packRequest() {
        PacketBuffer buffer = new PacketBuffer();
        // The session type goes out as its int value under key 0.
        buffer.put(0, sessionType.getValue());
        buffer.put(1, sessionId);
        buffer.put(2, fromTime);
        // 0 here means up to now, per the class comment.
        buffer.put(3, endTime);
        buffer.put(4, limit);
        // Sent as the int 1 or 0, not as a boolean.
        buffer.put(5, reverse ? 1 : 0);
        Packer packer = new Packer();
        packer.put(buffer);
        return packer;
    }

    /**
     * endTime and persist stay readable on the request after it is sent.
     */
    public long getEndTime() {
        return endTime;
    }

    public boolean shouldPersist() {
        return persist;
    }
}

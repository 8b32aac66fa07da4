package com.netease.nimlib.biz.request.msg;

import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.pack.Packer;

/**
 * Tells the other side of a one-to-one session that this account has read its messages up to
 * the time (7/11). One buffer: 1 session id, 7 time.
 */
public class SendReceiptRequest extends Session {

    private final String sessionId;
    private final long time;

    public SendReceiptRequest(String sessionId, long time) {
        this.sessionId = sessionId;
        this.time = time;
    }

    @Override
    public byte getServiceId() {
        return 7;
    }

    @Override
    public byte getCommandId() {
        return 11;
    }

    @Override
    public Packer packRequest() {
        PacketBuffer buffer = new PacketBuffer();
        // Only keys 1 and 7 are used; the session id and the time read up to.
        buffer.put(1, sessionId);
        buffer.put(7, time);
        Packer packer = new Packer();
        packer.put(buffer);
        return packer;
    }

    /**
     * The session and time stay readable on the request after it is sent.
     */
    public String getSessionId() {
        return sessionId;
    }

    public long getTime() {
        return time;
    }
}

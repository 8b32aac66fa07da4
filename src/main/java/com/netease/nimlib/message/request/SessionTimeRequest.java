/*
 * Builds the command 21 request of service 23, which sends a session id and a time in one buffer
 * and keeps the account available through getAccount.
 */
package com.netease.nimlib.message.request;

import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.message.MessageUtil;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

public class SessionTimeRequest extends Session {

    private final String account;

    private final SessionTypeEnum sessionType;

    private final long time;

    public SessionTimeRequest(String account, SessionTypeEnum sessionType, long time) {
        this.account = account;
        this.sessionType = sessionType;
        this.time = time;
    }

    @Override
    public Packer packRequest() {
        // The session id is derived from session type and account at packing time via
        // MessageUtil.buildSessionId; it goes under tag 1, with the time under tag 2.
        String sessionId = MessageUtil.buildSessionId(sessionType, account);
        Packer packet = new Packer();
        PacketBuffer pb = new PacketBuffer();
        pb.put(1, sessionId);
        pb.put(2, time);
        packet.put(pb);
        return packet;
    }

    @Override
    public byte getServiceId() {
        return 23;
    }

    @Override
    public byte getCommandId() {
        return 21;
    }

    public String getAccount() {
        return account;
    }
}

package com.netease.nimlib.message.request;

import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.message.MessageUtil;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

/**
 * Base for requests keyed by a single session id; subclasses supply getCommandId, and the id is built
 * from the session type and account.
 */
public abstract class SessionIdRequest extends Session {

    protected final String account;

    protected final SessionTypeEnum sessionType;

    protected final String extra;

    public SessionIdRequest(String account, SessionTypeEnum sessionType, String extra) {
        this.account = account;
        this.sessionType = sessionType;
        this.extra = extra;
    }

    @Override
    public Packer packRequest() {
        Packer packet = new Packer();
        PacketBuffer pb = new PacketBuffer();
        pb.put(1, MessageUtil.buildSessionId(sessionType, account));
        // Tag 2 is left out entirely when extra is null rather than sent empty.
        if (extra != null) {
            pb.put(2, extra);
        }

        packet.put(pb);
        return packet;
    }

    @Override
    public byte getServiceId() {
        return 23;
    }
}

/*
 * Builds the command 1 request of service 23 that asks for a message thread's history. The
 * constructor resolves a thread key and fixes one edge of the time window from the message.
 * packRequest then writes two buffers in order: the key, then start, end, the message's server id,
 * limit and a direction flag.
 */
package com.netease.nimlib.message.request;

import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.message.MessageSessionUtil;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.MsgThreadOption;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.util.TimeUtil;

public class HistoryQueryRequest extends Session {

    private final SessionTypeEnum sessionType;

    private final long time;

    private final String toAccount;

    private final String account;

    private final String uuid;

    private final long serverId;

    private final long threadServerId;

    private final long startTime;

    private final long endTime;

    private final int limit;

    private final boolean newest;

    private final boolean threadQuery;

    public HistoryQueryRequest(IMMessageImpl msg, long startTime, long endTime, int limit, QueryDirectionEnum direction,
                               boolean threadQuery) {
        // When isThread() is true, the message's own sender, session id, time, server id and uuid
        // form the key; otherwise the same five values come from its MsgThreadOption.
        if (msg.isThread()) {
            account = msg.getFromAccount();
            toAccount = MessageSessionUtil.getSessionId(msg);
            time = msg.getTime();
            threadServerId = msg.getServerId();
            uuid = msg.getUuid();
        } else {
            MsgThreadOption threadOption = msg.getThreadOption();
            account = threadOption.getThreadMsgFromAccount();
            toAccount = threadOption.getThreadMsgToAccount();
            time = threadOption.getThreadMsgTime();
            threadServerId = threadOption.getThreadMsgIdServer();
            uuid = threadOption.getThreadMsgIdClient();
        }
        sessionType = msg.getSessionType();
        serverId = msg.getServerId();
        this.limit = limit;
        // Direction pins one window edge to the message time. With QUERY_NEW, startTime becomes
        // the message time and endTime stays as given; otherwise endTime becomes the message time.
        // For example, start 100, end 0, message time 500 and QUERY_NEW give 500..0, and
        // packRequest then replaces the 0.
        newest = direction == QueryDirectionEnum.QUERY_NEW;
        this.startTime = newest ? msg.getTime() : startTime;
        this.endTime = !newest ? msg.getTime() : endTime;
        this.threadQuery = threadQuery;
    }

    @Override
    public byte getServiceId() {
        return 23;
    }

    @Override
    public byte getCommandId() {
        return 1;
    }

    @Override
    public Packer packRequest() {
        Packer packet = new Packer();
        PacketBuffer packetBuffer = new PacketBuffer();
        packetBuffer.put(0, sessionType.getValue());
        packetBuffer.put(2, account);
        packetBuffer.put(1, toAccount);
        packetBuffer.put(7, time);
        packetBuffer.put(12, threadServerId);
        packetBuffer.put(11, uuid);
        packet.put(packetBuffer);

        PacketBuffer buffer = new PacketBuffer();
        buffer.put(1, startTime);
        // end time一直传过去
        long endTimeTemp;
        // At packing time, a non-positive end time is replaced with 3,600,000 (60*60*1000) past
        // TimeUtil.currentTime(), so an upper bound is always sent; a positive end time goes out
        // unchanged.
        if (endTime <= 0) {
            endTimeTemp = TimeUtil.currentTime() + 60 * 60 * 1000;
        } else {
            endTimeTemp = endTime;
        }
        buffer.put(2, endTimeTemp);
        buffer.put(3, serverId);
        buffer.put(4, limit);
        buffer.put(5, newest ? 1 : 0);
        packet.put(buffer);

        return packet;
    }

    /**
     * Not packed into the request; only exposed to callers.
     */
    public boolean isThreadQuery() {
        return threadQuery;
    }
}

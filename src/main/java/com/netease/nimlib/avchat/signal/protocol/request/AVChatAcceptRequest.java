package com.netease.nimlib.avchat.signal.protocol.request;

import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.push.packet.pack.Packer;

/**
 * The callee's answer to a call, agree or reject (9/4): the caller hears it as a callee ack (9/5),
 * the callee's other clients as an online ack (9/12).
 */
public class AVChatAcceptRequest extends Session {

    private final String account;
    private final byte type;
    private final long chatId;
    private final boolean accept;
    private final String extra;

    public AVChatAcceptRequest(String account, byte type, long chatId, boolean accept, String extra) {
        this.account = account;
        this.type = type;
        this.chatId = chatId;
        this.accept = accept;
        this.extra = extra;
    }

    @Override
    public Packer packRequest() {
        Packer packer = new Packer();
        // The channel goes first although the constructor takes it third. This order is the wire
        // order.
        packer.put(chatId);
        packer.put(account);
        packer.put(type);
        // False rejects the call, and the caller hears it as a 9/5 with agreed false.
        packer.put(accept);
        packer.put(extra);
        return packer;
    }

    @Override
    public byte getServiceId() {
        return 9;
    }

    @Override
    public byte getCommandId() {
        return 4;
    }
}

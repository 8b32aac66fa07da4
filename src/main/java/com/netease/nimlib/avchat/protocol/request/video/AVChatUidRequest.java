/*
 * Request on service 9, command 14 carrying an account, a PacketBuffer whose tag 1 holds the
 * enabled flag as 1 or 0, and a payload string. The acked flag starts false and only markAcked
 * sets it; AVChatResponseHandler.handleCallInfo builds call data only while it is still false.
 */
package com.netease.nimlib.avchat.protocol.request.video;

import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

public class AVChatUidRequest extends Session {

    private String account;

    private boolean enabled;

    private boolean acked = false;

    private String payload;

    public AVChatUidRequest(String account, boolean enabled, String payload) {
        this.account = account;
        this.enabled = enabled;
        acked = false;
        this.payload = payload;
    }

    @Override
    public Packer packRequest() {
        Packer xStream = new Packer();
        xStream.put(account);
        PacketBuffer buffer = new PacketBuffer();
        buffer.put(1, enabled ? 1 : 0);
        xStream.put(buffer);
        xStream.put(payload);
        return xStream;
    }

    @Override
    public byte getServiceId() {
        return 9;
    }

    @Override
    public byte getCommandId() {
        return 14;
    }

    public void markAcked() {
        acked = true;
    }

    public boolean isAcked() {
        return acked;
    }
}

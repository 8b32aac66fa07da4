/*
 * Builds the service 9, command 1 request for an outgoing call to the given uids. It keeps the
 * call parameters so AVChatResponseHandler can read them back from the session when the response
 * arrives. The body is the call type, the uid list, two empty strings, a tagged PacketBuffer of
 * push options and the extra string. cancel only sets a flag; the response handler checks it and
 * hangs up the new channel instead of returning call data.
 */
package com.netease.nimlib.avchat.protocol.request.video;

import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;

import java.util.List;

/**
 * Desc: 发送主叫通知
 */
public class AVChatNotifyRequest extends Session {

    private List uids;

    private byte callType;

    private AVChatNotifyOption notifyOption;

    private String extra;

    private boolean cancelled = false;

    public AVChatNotifyRequest(List uids, byte callType, AVChatNotifyOption notifyOption, String extra) {
        this.uids = uids;
        this.callType = callType;
        this.notifyOption = notifyOption;
        this.extra = extra;
    }

    @Override
    public Packer packRequest() {
        Packer xStream = new Packer();
        xStream.put(callType);
        PacketCodec.putList(xStream, uids);
        // Both of these strings are always written empty.
        String checkURL = "";
        xStream.put(checkURL);

        String selfInfo = "";
        xStream.put(selfInfo);

        // The buffer is written even when notifyOption is null, in which case it has no entries.
        PacketBuffer buffer = new PacketBuffer();
        if (notifyOption != null) {
            // Boolean options are encoded as 1 or 0 under tags 1 to 3 and 9; tag 10 is always 1
            // whenever options are present.
            buffer.put(1, notifyOption.apnsInuse ? 1 : 0);
            buffer.put(2, notifyOption.apnsBadge ? 1 : 0);
            buffer.put(3, notifyOption.apnsWithPrefix ? 1 : 0);
            buffer.put(4, notifyOption.apnsContent);
            buffer.put(5, notifyOption.extendMessage);
            buffer.put(6, notifyOption.apnsPayload);
            buffer.put(7, notifyOption.pushSound);
            buffer.put(9, notifyOption.forceKeepCalling ? 1 : 0);
            buffer.put(10, 1);
        }
        xStream.put(buffer);

        xStream.put(extra);
        return xStream;
    }

    @Override
    public byte getServiceId() {
        return 9;
    }

    @Override
    public byte getCommandId() {
        return 1;
    }

    public List getUids() {
        return uids;
    }

    public byte getCallType() {
        return callType;
    }

    public AVChatNotifyOption getNotifyOption() {
        return notifyOption;
    }

    /**
     * Takes effect only if called before the response is handled, since the check happens in the
     * response handler.
     */
    public void cancel() {
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }
}

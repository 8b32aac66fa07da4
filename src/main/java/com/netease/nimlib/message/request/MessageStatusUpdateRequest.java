/*
 * Builds the command 4 request of service 23 and packs the same two buffers as
 * MessageStatusRequest: a message key, then a status buffer with version, optional tag, flags and
 * optional extras. Only the command id differs, and here the tag is stored but has no getter. All
 * message fields are read at packing time, not in the constructor.
 */
package com.netease.nimlib.message.request;

import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.message.MessageSessionUtil;
import com.netease.nimlib.message.MessageUtil;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.pack.Packer;

import java.util.Map;

public class MessageStatusUpdateRequest extends Session {

    private final IMMessageImpl message;

    private final long version;

    private final String tag;

    private final boolean withExtra;

    private final boolean forceUpdate;

    private final String extraText;

    private final String extraLabel;

    private final Map extraMap;

    public MessageStatusUpdateRequest(IMMessageImpl message, long version, String tag, boolean withExtra,
                                      boolean forceUpdate, String extraText, String extraLabel, Map extra) {
        this.message = message;
        this.version = version;
        this.tag = tag;
        this.withExtra = withExtra;
        this.forceUpdate = forceUpdate;
        this.extraText = extraText;
        this.extraLabel = extraLabel;
        this.extraMap = extra;
    }

    @Override
    public Packer packRequest() {
        Packer packet = new Packer();
        // message key
        PacketBuffer packetBuffer = new PacketBuffer();
        // Tag 0 holds the session type as a string, and tag 1 holds the session id from
        // MessageSessionUtil, not the sender.
        packetBuffer.put(0, String.valueOf(message.getSessionType().getValue()));
        packetBuffer.put(2, message.getFromAccount());
        packetBuffer.put(1, MessageSessionUtil.getSessionId(message));
        packetBuffer.put(7, message.getTime());
        packetBuffer.put(12, message.getServerId());
        packetBuffer.put(11, message.getUuid());
        packet.put(packetBuffer);

        PacketBuffer statusBuffer = new PacketBuffer();
        statusBuffer.put(2, version);
        // A null tag omits field 4; version at tag 2 and both flags at tags 5 and 6 are written in
        // every case.
        if (tag != null) {
            statusBuffer.put(4, tag);
        }
        statusBuffer.put(5, withExtra ? 1 : 0);
        statusBuffer.put(6, forceUpdate ? 1 : 0);
        // Fields 7 to 9 appear only when withExtra is true, and each only if it is non-null. For
        // example, withExtra true with only extraLabel set writes field 8 alone.
        if (withExtra) {
            if (extraText != null) {
                statusBuffer.put(7, extraText);
            }
            if (extraLabel != null) {
                statusBuffer.put(8, extraLabel);
            }
            if (extraMap != null) {
                statusBuffer.put(9, MessageUtil.encodeExtension(extraMap));
            }
        }
        packet.put(statusBuffer);

        return packet;
    }

    @Override
    public byte getServiceId() {
        return 23;
    }

    @Override
    public byte getCommandId() {
        return 4;
    }

    public IMMessageImpl getMessage() {
        return message;
    }

    public long getVersion() {
        return version;
    }
}

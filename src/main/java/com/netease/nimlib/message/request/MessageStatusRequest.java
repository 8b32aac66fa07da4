/*
 * Builds the command 3 request of service 23 for one message. It packs a key buffer identifying
 * the message, then a status buffer with version, optional tag, two flags and optional extras. The
 * constructor only stores its arguments, so message getters run when packRequest is called. The
 * getters hand back the message, version and tag to the reply handler.
 */
package com.netease.nimlib.message.request;

import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.message.MessageUtil;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.message.MessageSessionUtil;

import java.util.Map;

public class MessageStatusRequest extends Session {

    private final IMMessageImpl message;

    private final long version;

    private final String tag;

    private final boolean withExtra;

    private final boolean forceUpdate;

    private final String extraText;

    private final String extraLabel;

    private final Map extraMap;

    public MessageStatusRequest(IMMessageImpl message, long version, String tag, boolean withExtra, boolean forceUpdate,
                                String extraText, String extraLabel, Map extra) {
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
        PacketBuffer pb = new PacketBuffer();
        // The session type is written as its decimal string, and the session id comes from
        // MessageSessionUtil rather than from a stored account.
        pb.put(0, String.valueOf(message.getSessionType().getValue()));
        pb.put(2, message.getFromAccount());
        pb.put(1, MessageSessionUtil.getSessionId(message));
        pb.put(7, message.getTime());
        pb.put(12, message.getServerId());
        pb.put(11, message.getUuid());
        packet.put(pb);

        PacketBuffer statusBuffer = new PacketBuffer();
        statusBuffer.put(2, version);
        // Tag 4 is left out when tag is null; version and both flags, as 1 or 0, are always
        // written.
        if (tag != null) {
            statusBuffer.put(4, tag);
        }
        statusBuffer.put(5, withExtra ? 1 : 0);
        statusBuffer.put(6, forceUpdate ? 1 : 0);
        // Extra text, label and map go in only when withExtra is true, and each only if it is
        // non-null; with withExtra false they are dropped even if set. The map is encoded through
        // MessageUtil.encodeExtension before being stored under tag 9.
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
        return 3;
    }

    public IMMessageImpl getMessage() {
        return message;
    }

    public long getVersion() {
        return version;
    }

    public String getTag() {
        return tag;
    }
}

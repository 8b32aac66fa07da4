/*
 * Builds the command 7 request of service 23. It sends one encoded list holding a key plus update
 * time for each message that passes the filter. Filtering and packing happen in the constructor,
 * so SyncTimeStore is read at construction, and later changes to it do not affect an existing
 * request. getMessages returns the input list unchanged, skipped messages included.
 */
package com.netease.nimlib.message.request;

import com.netease.nimlib.biz.SyncTimeStore;
import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.MessageKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QuickCommentRequest extends Session {

    private final List messages;

    private final List packets;

    public QuickCommentRequest(List messages) {
        this.messages = messages;
        // A null list yields an empty packet list, while getMessages still returns null.
        if (messages == null) {
            packets = Collections.emptyList();
        } else {
            this.packets = new ArrayList(messages.size());
            IMMessage message = null;
            for (Object m : messages) {
                // Every element is cast to IMMessage, so an element of another type throws
                // ClassCastException before the filter runs.
                message = (IMMessage) m;

                // only messages whose quick comments are not newer than the recorded sync time
                if (message instanceof IMMessageImpl && message.getQuickCommentUpdateTime() <=
                        SyncTimeStore.getQuickCommentSyncTime()) {
                    // Messages that are not IMMessageImpl, or whose update time is later than the
                    // sync time, are skipped silently, so packets can be shorter than messages.
                    packets.add(
                            buildPacket(((IMMessageImpl) message).getMessageKey(), message.getQuickCommentUpdateTime()));
                }
            }
        }
    }

    /**
     * Writes the key under tags 1 to 6 and the quick comment update time under tag 100. Session
     * type, accounts and uuid are skipped when null, while time and server id are always written.
     */
    private PacketBuffer buildPacket(MessageKey messageKey, long time) {
        PacketBuffer pb = new PacketBuffer();
        if (messageKey.getSessionType() != null) {
            pb.put(1, messageKey.getSessionType().getValue());
        }
        if (messageKey.getFromAccount() != null) {
            pb.put(2, messageKey.getFromAccount());
        }
        if (messageKey.getToAccount() != null) {
            pb.put(3, messageKey.getToAccount());
        }
        pb.put(4, messageKey.getTime());
        pb.put(5, messageKey.getServerId());
        if (messageKey.getUuid() != null) {
            pb.put(6, messageKey.getUuid());
        }
        pb.put(100, time);
        return pb;
    }

    @Override
    public Packer packRequest() {
        Packer packet = new Packer();
        PacketCodec.encodeList(packet, packets);
        return packet;
    }

    @Override
    public byte getServiceId() {
        return 23;
    }

    @Override
    public byte getCommandId() {
        return 7;
    }

    public List getMessages() {
        return messages;
    }
}

package com.netease.nimlib.biz.request.sync;

import com.netease.nimlib.biz.request.common.ListRequest;
import com.netease.nimlib.push.packet.Packet;

import java.util.Collections;

/**
 * Acks a broadcast message the server pushed: goes out under the push's ids with a list of the
 * message's id, as the acks of a synced batch go.
 */
public class BroadcastAckRequest extends ListRequest {

    public void setPacket(Packet packet) {
        // Goes out under the push's own service and command, not ids of its own.
        setServiceId(packet.getServiceId());
        setCommandId(packet.getCommandId());
    }

    public void setMessageId(long messageId) {
        // Exactly one id; no code is set, so nothing trails the list.
        setIds(Collections.singletonList(messageId));
    }
}

/*
 * Counts, for each team message in a read-state reply, the accounts that have read it and the
 * accounts that have not. The resulting receipts go to TeamReceiptManager as one batch. A failed
 * reply is dropped without notifying anyone.
 */
package com.netease.nimlib.protocol.handler.packet;

import com.netease.nimlib.packet.body.TeamMsgAckInfoListBody;
import com.netease.nimlib.response.AbstractResponseHandler;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.sdk.msg.model.TeamMessageReceipt;
import com.netease.nimlib.sdk.msg.model.TeamMsgAckInfo;
import com.netease.nimlib.team.cache.TeamReceiptManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Team message read states the server sends: each message's read and unread counts go to the
 * batching TeamReceiptManager.
 */
public class TeamMsgAckHandler extends AbstractResponseHandler {

    @Override
    public void handle(BaseResponse response) {
        if (!response.isHttpOk()) {
            return;
        }
        List<TeamMessageReceipt> receipts = new ArrayList<>();
        // The reply must be a TeamMsgAckInfoListBody, or the cast throws.
        for (Object item : ((TeamMsgAckInfoListBody) response).getAckInfos()) {
            TeamMsgAckInfo info = (TeamMsgAckInfo) item;
            // Only list sizes are kept. For example, 3 accounts in the ack list and 2 in the unack
            // list give a receipt with counts 3 and 2.
            receipts.add(new TeamMessageReceipt(info.getMsgId(), info.getAckAccountList().size(),
                    info.getUnAckAccountList().size()));
        }
        TeamReceiptManager.getInstance().notifyReceipts(receipts);
    }
}

package com.netease.nimlib.sdk.msg.model;

import java.io.Serializable;

/**
 * How many members of a team have read one of its messages, and how many not yet.
 */
public class TeamMessageReceipt implements Serializable {

    private final String msgId;
    private final int ackCount;
    private final int unAckCount;

    /**
     * The counts are stored as given, and nothing checks them against each other, for example 3
     * read and 7 unread.
     */
    public TeamMessageReceipt(String msgId, int ackCount, int unAckCount) {
        this.msgId = msgId;
        this.ackCount = ackCount;
        this.unAckCount = unAckCount;
    }

    public String getMsgId() {
        return msgId;
    }

    public int getAckCount() {
        return ackCount;
    }

    public int getUnAckCount() {
        return unAckCount;
    }
}

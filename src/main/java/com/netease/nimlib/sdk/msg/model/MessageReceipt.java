package com.netease.nimlib.sdk.msg.model;

import java.io.Serializable;

/**
 * A read receipt of a one-to-one session: the other side (or this account) has read the
 * session's messages up to the time.
 */
public class MessageReceipt implements Serializable {

    private final String sessionId;
    private final long time;

    /**
     * time is the point up to which messages of the session count as read. Earlier messages are
     * covered too.
     */
    public MessageReceipt(String sessionId, long time) {
        this.sessionId = sessionId;
        this.time = time;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getTime() {
        return time;
    }
}

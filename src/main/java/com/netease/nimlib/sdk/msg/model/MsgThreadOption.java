/*
 * Holds the key of a thread's root message, set once by the constructor; with no setters, the
 * fields keep their values after construction.
 */
package com.netease.nimlib.sdk.msg.model;

import java.io.Serializable;

/**
 * The thread a reply belongs to: the key of its thread's root message. Empty for a message that
 * is no reply.
 */
public class MsgThreadOption implements Serializable {

    private String threadMsgFromAccount;
    private String threadMsgToAccount;
    private long threadMsgTime;
    /**
     * Server id and client id of the same root message, like serverId and uuid in MessageKey.
     */
    private long threadMsgIdServer;
    private String threadMsgIdClient;

    /**
     * Stores the arguments as given, with no null or range checks; note the order fromAccount,
     * toAccount, time, idServer, idClient.
     */
    public MsgThreadOption(String fromAccount, String toAccount, long time, long idServer, String idClient) {
        this.threadMsgFromAccount = fromAccount;
        this.threadMsgToAccount = toAccount;
        this.threadMsgTime = time;
        this.threadMsgIdServer = idServer;
        this.threadMsgIdClient = idClient;
    }

    public String getThreadMsgFromAccount() {
        return threadMsgFromAccount;
    }

    public String getThreadMsgToAccount() {
        return threadMsgToAccount;
    }

    public long getThreadMsgTime() {
        return threadMsgTime;
    }

    public long getThreadMsgIdServer() {
        return threadMsgIdServer;
    }

    public String getThreadMsgIdClient() {
        return threadMsgIdClient;
    }
}

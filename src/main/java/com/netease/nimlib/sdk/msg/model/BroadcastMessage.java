/*
 * Holds one broadcast message in four mutable fields, set through plain setters with no checks. A
 * fresh instance has id and time 0 and a null sender and content until they are set.
 */
package com.netease.nimlib.sdk.msg.model;

import java.io.Serializable;

/**
 * A message the server sends to every account of the app.
 */
public class BroadcastMessage implements Serializable {

    private long id;
    private String fromAccount;
    /**
     * Stored as the raw long given; no unit is applied here.
     */
    private long time;
    private String content;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFromAccount() {
        return fromAccount;
    }

    public void setFromAccount(String fromAccount) {
        this.fromAccount = fromAccount;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}

package com.netease.nimlib.biz.request;

import com.netease.nimlib.callback.SessionCallback;
import com.netease.nimlib.invoke.Transaction;
import com.netease.nimlib.push.packet.pack.Packer;

/**
 * A request to the IM server. TaskDispatcher sends it under a serial and keeps it until the reply
 * with that serial comes; the reply's code and result go to its callback, which completes the
 * transaction the request carries.
 */
public abstract class Session {

    private Transaction transaction;
    /**
     * Held as Object; finish uses it only when it is a SessionCallback.
     */
    private Object callback;

    /** The body; empty unless a request has fields. */
    public Packer packRequest() {
        return new Packer();
    }

    public abstract byte getServiceId();

    public abstract byte getCommandId();

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
        // Must be set before sending; a null transaction leaves no callback, and the reply
        // completes nothing.
        this.callback = transaction == null ? null : new SessionCallback(transaction);
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public Object getCallback() {
        return callback;
    }
}

package com.netease.nimlib.service;

import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.invoke.TransactionFuture;

/**
 * The future of a request: bound to the transaction the request carries.
 */
public class AbortableRequestFuture extends TransactionFuture {

    public AbortableRequestFuture(Session session) {
        // Bound to the transaction taken from the session at construction.
        super(session.getTransaction());
    }
}

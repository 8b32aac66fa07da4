package com.netease.nimlib.invoke;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.RequestCallback;

/**
 * A future bound to the transaction of the call that made it. The service proxy binds a future
 * that a service returns unbound, and makes one where a service returns none.
 */
public class TransactionFuture implements AbortableFuture {

    private Transaction transaction;
    private RequestCallback callback;

    /**
     * Unbound: a callback set now is kept and passed on when bind runs.
     */
    public TransactionFuture() {
    }

    public TransactionFuture(Transaction transaction) {
        this.transaction = transaction;
    }

    final synchronized void bind(Transaction transaction) {
        // The first transaction wins, and a null one changes nothing.
        if (this.transaction == null && transaction != null) {
            this.transaction = transaction;
            if (callback != null) {
                transaction.setCallback(callback);
            }
        }
    }

    @Override
    public synchronized void setCallback(RequestCallback callback) {
        this.callback = callback;
        // Until bound, the callback waits in the field for bind.
        if (transaction != null) {
            transaction.setCallback(callback);
        }
    }

    /** Abandoning is left to the services that can; here it does nothing. */
    @Override
    public boolean abort() {
        return false;
    }
}

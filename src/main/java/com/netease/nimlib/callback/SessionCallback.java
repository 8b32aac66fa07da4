package com.netease.nimlib.callback;

import com.netease.nimlib.invoke.Transaction;

/**
 * The callback a request carries: gathers the reply's code and result, then hands both to the
 * request's transaction.
 */
public class SessionCallback {

    private final Transaction transaction;
    /**
     * 200 stands unless a code is set; TaskDispatcher.finish always sets one.
     */
    private short resultCode = 200;
    private Object result;

    public SessionCallback(Transaction transaction) {
        this.transaction = transaction;
    }

    public SessionCallback setResultCode(short resultCode) {
        this.resultCode = resultCode;
        return this;
    }

    public SessionCallback setResult(Object result) {
        this.result = result;
        return this;
    }

    /**
     * result is null unless setResult was called first.
     */
    public void invoke() {
        transaction.setResult(resultCode, result);
    }
}

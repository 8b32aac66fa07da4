package com.netease.nimlib.invoke;

import com.netease.nimlib.sdk.auth.LoginInfo;

/**
 * The future of a login, bound to the login's transaction.
 */
public class BaseLoginFuture extends TransactionFuture {

    /**
     * Starts unbound; the service proxy binds it to the transaction of the login call.
     */
    public BaseLoginFuture(LoginInfo loginInfo) {
    }
}

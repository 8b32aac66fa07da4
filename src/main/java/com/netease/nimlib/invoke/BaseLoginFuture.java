package com.netease.nimlib.invoke;

import com.netease.nimlib.sdk.auth.LoginInfo;

/**
 * The future of a login; it succeeds with the login info.
 */
public class BaseLoginFuture extends TransactionFuture {

    protected final LoginInfo loginInfo;

    public BaseLoginFuture(LoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }
}

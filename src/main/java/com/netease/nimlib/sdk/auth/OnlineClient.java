package com.netease.nimlib.sdk.auth;

/**
 * Another client logged in with the same account, as AuthService.kickOtherClient takes it.
 */
public interface OnlineClient {
}

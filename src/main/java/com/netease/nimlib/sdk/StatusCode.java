package com.netease.nimlib.sdk;

/**
 * The SDK's online status, as AuthServiceObserver.observeOnlineStatus reports it.
 */
public enum StatusCode {
    /** not logged in, or logged out */
    UNLOGIN,
    /** the link was lost while logged in */
    NET_BROKEN,
    CONNECTING,
    LOGINING,
    LOGINED,
    /** removed by the server */
    KICKOUT,
    /** removed by another client of the same account */
    KICK_BY_OTHER_CLIENT,
    /** the server refused the account or token */
    PWD_ERROR;

    /** True when the SDK will not log in again by itself until the app asks it to. */
    public boolean wontAutoLogin() {
        // Only the three removal or refusal states. NET_BROKEN is not among them, so a lost link
        // can still log in again by itself.
        return this == KICKOUT || this == KICK_BY_OTHER_CLIENT || this == PWD_ERROR;
    }
}

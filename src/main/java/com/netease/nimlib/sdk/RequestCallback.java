package com.netease.nimlib.sdk;

/**
 * The outcome of a call, on the main thread: success with its result, failure with the server's
 * code, or an exception.
 */
public interface RequestCallback<T> {

    void onSuccess(T result);

    /**
     * The server's answer code. Thrown errors arrive through onException instead.
     */
    void onFailed(int code);

    void onException(Throwable exception);
}

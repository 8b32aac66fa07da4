package com.netease.nimlib.sdk;

/**
 * The pending outcome of a service call. A callback set after the outcome is known still gets it.
 */
public interface InvocationFuture<T> {

    void setCallback(RequestCallback<T> callback);
}

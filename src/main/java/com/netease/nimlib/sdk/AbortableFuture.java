package com.netease.nimlib.sdk;

/**
 * A pending outcome whose call can be abandoned.
 */
public interface AbortableFuture<T> extends InvocationFuture<T> {

    boolean abort();
}

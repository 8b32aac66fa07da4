package com.netease.nimlib.sdk;

import java.io.Serializable;

/**
 * Receives the events of one topic, on the main thread.
 */
public interface Observer<T> extends Serializable {

    /**
     * Runs on the main thread, so long work here blocks the UI.
     */
    void onEvent(T event);
}

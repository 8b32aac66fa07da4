package com.netease.nimlib.message.pipeline.channel;

/**
 * A connect was asked for while another one on the same pipeline was still pending.
 */
public class ConnectionInProgressException extends IllegalStateException {

    /**
     * This is unchecked, and a catch of IllegalStateException also catches it.
     */
    public ConnectionInProgressException(String message) {
        super(message);
    }
}

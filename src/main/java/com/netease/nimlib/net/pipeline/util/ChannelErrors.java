/*
 * Builds the error used to fail writes on a connection, and runs executor tasks without letting a
 * rejected submission escape.
 */
package com.netease.nimlib.net.pipeline.util;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.message.pipeline.handler.EventExecutor;
import com.netease.nimlib.message.pipeline.channel.Channel;

import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetConnectedException;
import java.util.concurrent.RejectedExecutionException;

public class ChannelErrors {

    /**
     * Shared instances, so every failure returns the same exception object with the same stack
     * trace.
     */
    static final ClosedChannelException CLOSED_EXCEPTION = new ClosedChannelException();
    static final NotYetConnectedException NOT_CONNECTED_EXCEPTION = new NotYetConnectedException();

    /**
     * When the connection's I/O is not connected, returns the not-connected exception if the
     * Channel still reports itself connected, and the closed exception otherwise; returns null
     * when the I/O is connected.
     */
    public static Exception connectionError(Channel channel) {
        if (!channel.getIo().isConnected()) {
            if (channel.isConnected()) {
                return NOT_CONNECTED_EXCEPTION;
            } else {
                return CLOSED_EXCEPTION;
            }
        }
        return null;
    }

    public static void executeSafely(EventExecutor executor, Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            Logger.e("socket", "execute task in terminated event loog");
        }
    }
}

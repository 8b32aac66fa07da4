package com.netease.nimlib.message.pipeline.handler;

import com.netease.nimlib.message.pipeline.channel.ChannelFuture;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * Handles what goes out to the socket, passed on from the tail toward the head.
 */
public interface OutboundHandler extends ChannelHandler {

    /** True when the connect finished at once, false while it is pending. */
    boolean connect(SocketAddress address) throws IOException;

    /**
     * The outcome is reported through the given future.
     */
    void close(ChannelFuture future);

    /**
     * The outcome is reported through the given future.
     */
    void write(Object msg, ChannelFuture future);
}

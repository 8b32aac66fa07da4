package com.netease.nimlib.message.pipeline.channel;

/**
 * Told when a ChannelFuture completes, on the event loop.
 */
public interface ChannelFutureListener {

    /**
     * Runs on the event loop thread, so blocking here stalls every channel.
     */
    void operationComplete(ChannelFuture future);
}

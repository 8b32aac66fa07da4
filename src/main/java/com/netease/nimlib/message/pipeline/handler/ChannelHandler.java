package com.netease.nimlib.message.pipeline.handler;

import com.netease.nimlib.message.pipeline.channel.AbstractContext;

/**
 * A node's handler in a channel's pipeline.
 */
public interface ChannelHandler {

    /** Called once, with the context that links the handler to its neighbours. */
    void handlerAdded(AbstractContext context);

    /**
     * Receives a failure passed along the pipeline. TailContext drops any failure that reaches it.
     */
    void exceptionCaught(Throwable cause);
}

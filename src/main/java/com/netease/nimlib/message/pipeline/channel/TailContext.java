/*
 * Ends the pipeline as an inbound-only node that serves as its own handler. Every callback is
 * empty, so a read, a read-complete, an inactive event or an exception that arrives here stops
 * without effect.
 */
package com.netease.nimlib.message.pipeline.channel;

import com.netease.nimlib.message.pipeline.handler.ChannelHandler;
import com.netease.nimlib.message.pipeline.handler.InboundHandler;

/**
 * Last node of the pipeline: inbound events that reach it are dropped.
 */
final class TailContext extends AbstractContext implements InboundHandler {

    TailContext(Pipeline pipeline) {
        // Inbound true and outbound false: the node takes part only in inbound events.
        super(pipeline, "TailContext", true, false);
    }

    @Override
    public ChannelHandler getHandler() {
        // Returns itself, since the node implements InboundHandler and needs no separate handler
        // object.
        return this;
    }

    @Override
    public void handlerAdded(AbstractContext context) {
    }

    @Override
    public void exceptionCaught(Throwable cause) {
    }

    @Override
    public void channelRead(Object msg) {
    }

    @Override
    public void channelReadComplete() {
    }

    @Override
    public void channelInactive() {
    }
}

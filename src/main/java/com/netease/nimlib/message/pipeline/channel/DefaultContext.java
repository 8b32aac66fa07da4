/*
 * Wraps one added handler in a pipeline node. AbstractContext takes the inbound and outbound flags
 * from the handler's interfaces, so a handler that implements both gets both, and one that
 * implements neither gets neither.
 */
package com.netease.nimlib.message.pipeline.channel;

import com.netease.nimlib.message.pipeline.handler.ChannelHandler;
import com.netease.nimlib.message.pipeline.handler.InboundHandler;
import com.netease.nimlib.message.pipeline.handler.OutboundHandler;

/**
 * The node of an added handler; its direction follows the handler's interfaces.
 */
final class DefaultContext extends AbstractContext {

    private final ChannelHandler handler;

    DefaultContext(Pipeline pipeline, String name, ChannelHandler handler) {
        super(pipeline, name, handler instanceof InboundHandler, handler instanceof OutboundHandler);
        this.handler = handler;
    }

    @Override
    public ChannelHandler getHandler() {
        return handler;
    }
}

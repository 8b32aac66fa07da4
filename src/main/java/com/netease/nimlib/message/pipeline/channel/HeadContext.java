/*
 * Fixed first node of every pipeline and outbound only, so outbound walks from the tail end here.
 * It turns connect, write and close into calls on the channel's ChannelWriter and forwards
 * exceptions to the node after it.
 */
package com.netease.nimlib.message.pipeline.channel;

import com.netease.nimlib.message.pipeline.handler.ChannelHandler;
import com.netease.nimlib.message.pipeline.handler.OutboundHandler;
import com.netease.nimlib.net.pipeline.nio.ChannelWriter;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

final class HeadContext extends AbstractContext implements OutboundHandler {

    HeadContext(Pipeline pipeline) {
        super(pipeline, "HeadContext", false, true);
    }

    private ChannelWriter getSocketIo() {
        return pipeline.getChannel().getIo();
    }

    @Override
    public final boolean connect(SocketAddress address) throws IOException {
        // Returns true when the connection completed at once. False leaves the connect pending for
        // finishConnect.
        return getSocketIo().connect(address);
    }

    @Override
    public final void handlerAdded(AbstractContext context) {

    }

    @Override
    public final void close(ChannelFuture future) {
        pipeline.getChannel().close(future);
    }

    @Override
    public final void write(Object msg, ChannelFuture future) {
        if (msg instanceof ByteBuffer) {
            getSocketIo().write((ByteBuffer) msg, future);
        } else {
            // Any message that is not a ByteBuffer fails the future instead of reaching the
            // socket.
            future.setFailure(new UnsupportedOperationException("Only ByteBuffer is supported"));
        }
    }

    @Override
    public final void exceptionCaught(Throwable cause) {
        // Hands the error to the next node's handler whatever its direction. Nothing happens when
        // no such handler exists.
        if (getNext() != null && getNext().getHandler() != null) {
            getNext().getHandler().exceptionCaught(cause);
        }
    }

    @Override
    public final ChannelHandler getHandler() {
        return this;
    }

}

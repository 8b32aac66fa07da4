/*
 * Splits the byte stream a channel reads into length-framed Packets and encodes outgoing Packets.
 * It does both through one handler added to the pipeline under the name "frame". Reads accumulate
 * in a growable buffer. Each complete frame is decoded and passed to the Listener, and a partial
 * frame waits for more bytes. A length outside the accepted range drops the buffer, reports the
 * error and disconnects. Connect, close and write calls are passed on to the next outbound
 * handler.
 */
package com.netease.nimlib.push.link;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.message.pipeline.channel.AbstractContext;
import com.netease.nimlib.message.pipeline.channel.Channel;
import com.netease.nimlib.message.pipeline.channel.ChannelFuture;
import com.netease.nimlib.message.pipeline.channel.Codec;
import com.netease.nimlib.message.pipeline.channel.Pipeline;
import com.netease.nimlib.message.pipeline.handler.InboundHandler;
import com.netease.nimlib.message.pipeline.handler.OutboundHandler;
import com.netease.nimlib.push.packet.Packet;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * Frames of the link: gathers the bytes a channel reads into whole Packets and hands them to the
 * listener, and writes Packets as their frames. Plain frames; the link is not encrypted.
 */
public class FrameCodec implements Codec {

    /** Told, on the event loop, what arrives on a channel. */
    public interface Listener {

        void onPacket(Channel channel, Packet packet);

        void onInactive(Channel channel);

        /** A frame that cannot be read; the channel is closed after this. */
        void onFrameError(Channel channel, String message);
    }

    /**
     * 2 × 10 × 1024 × 1024 = 20,971,520 bytes, the largest frame length accepted. Anything longer
     * is treated as corrupt rather than buffered.
     */
    private static final int MAX_FRAME = 2 * 10 * 1024 * 1024;

    private final Listener listener;

    public FrameCodec(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void install(Pipeline pipeline) {
        pipeline.addLast("frame", new FrameHandler());
    }

    private final class FrameHandler implements InboundHandler, OutboundHandler {

        private AbstractContext context;
        /**
         * Holds bytes not yet framed. Between reads it stays in write mode, with its position at
         * the end of the unconsumed bytes. It starts at 4096 bytes and grows as needed.
         */
        private ByteBuffer received = ByteBuffer.allocate(4096);

        @Override
        public void handlerAdded(AbstractContext context) {
            this.context = context;
        }

        @Override
        public void exceptionCaught(Throwable cause) {
            Logger.e("link", "channel error: " + cause);
        }

        @Override
        public void channelRead(Object msg) {
            ByteBuffer data = (ByteBuffer) msg;
            // The incoming buffer arrives in write mode, and flipping it makes its bytes readable.
            data.flip();
            if (received.remaining() < data.remaining()) {
                // The buffer doubles its capacity, or grows to exactly the size needed if that is
                // larger. For example, with capacity 4096, 4000 bytes held and 10000 arriving, 96
                // bytes remain free. The new capacity is max(8192, 14000) = 14000.
                ByteBuffer larger = ByteBuffer.allocate(Math.max(received.capacity() * 2, received.position() + data.remaining()));
                // Flipping makes put copy only the bytes held, from index 0 up to the old
                // position.
                received.flip();
                larger.put(received);
                received = larger;
            }
            received.put(data);
            // Switches to read mode so that frameLength and decode see the held bytes from the
            // start.
            received.flip();
            int length;
            // A negative length ends the loop and leaves the bytes for the next read.
            while ((length = Packet.frameLength(received)) >= 0) {
                // A frame shorter than a header or longer than MAX_FRAME cannot be valid, and no
                // later frame boundary can be found. So the bytes are dropped and the channel is
                // closed.
                if (length < Packet.HEADER_SIZE || length > MAX_FRAME) {
                    received.clear();
                    listener.onFrameError(context.getChannel(), "bad frame length " + length);
                    context.getChannel().disconnect();
                    return;
                }
                // A partial frame stays in the buffer until later reads complete it.
                if (received.remaining() < length) {
                    break;
                }
                // The loop relies on decode advancing the position past the frame. Without that,
                // the same frame would be read again.
                listener.onPacket(context.getChannel(), Packet.decode(received));
            }
            // compact moves the unread bytes of a partial frame to the front and returns the
            // buffer to write mode for the next read.
            received.compact();
        }

        @Override
        public void channelReadComplete() {
        }

        @Override
        public void channelInactive() {
            listener.onInactive(context.getChannel());
        }

        @Override
        public boolean connect(SocketAddress address) throws IOException {
            // Connecting involves no framing, so the call goes straight to the next outbound
            // handler.
            return context.findOutboundHandler().connect(address);
        }

        @Override
        public void close(ChannelFuture future) {
            context.findOutboundHandler().close(future);
        }

        @Override
        public void write(Object msg, ChannelFuture future) {
            // Only Packets are encoded. Any other message passes through unchanged.
            context.findOutboundHandler().write(msg instanceof Packet ? ((Packet) msg).encode() : msg, future);
        }
    }
}

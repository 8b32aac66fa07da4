/*
 * Chain of handler contexts between a fixed head and tail. Inbound events walk forward from the
 * head, and outbound calls walk backward from the tail to the head, which does the socket IO.
 * Connect runs on the executor: it initializes the channel, installs the codec, then asks the head
 * to connect. A connect that does not finish at once is held in connectFuture with a timeout task,
 * and whichever of finishConnect or the timeout runs first completes it. Writes are always handed
 * to the executor.
 */
package com.netease.nimlib.message.pipeline.channel;

import android.os.SystemClock;
import android.util.SparseArray;

import com.netease.nimlib.message.pipeline.handler.ChannelHandler;
import com.netease.nimlib.message.pipeline.handler.EventExecutor;
import com.netease.nimlib.message.pipeline.handler.InboundHandler;
import com.netease.nimlib.message.pipeline.handler.OutboundHandler;
import com.netease.nimlib.net.pipeline.util.ChannelErrors;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;

public class Pipeline {
    HeadContext head;
    TailContext tail;
    Channel channel;
    /**
     * Future of the connect still in progress. While it is non-null a new connect is refused. It
     * is cleared when finishConnect or the timeout completes it.
     */
    ChannelFuture connectFuture;
    private EventExecutor executor;
    private ScheduledTask connectTimeoutTask;

    public Pipeline(Channel channel, EventExecutor executor) {
        this.channel = channel;
        this.executor = executor;
        head = new HeadContext(this);
        tail = new TailContext(this);
        head.next = tail;
        tail.prev = head;
    }

    /**
     * Replaces any earlier timeout task. The deadline is an elapsedRealtime value, so a 5000 ms
     * timeout started at 10000 is due at 15000. The task checks its flag because finishConnect and
     * fireInactive cancel it only by setting that flag.
     */
    private void scheduleConnectTimeout(long timeout) {
        if (connectTimeoutTask != null) {
            connectTimeoutTask.cancel();
        }
        connectTimeoutTask = new ScheduledTask(SystemClock.elapsedRealtime() + timeout) {
            @Override
            public void run() {
                if (!isCancelled()) {
                    completeConnect(new ConnectException("connect timeout"));
                }
            }
        };
        executor.schedule(connectTimeoutTask);
    }

    public Channel getChannel() {
        return channel;
    }

    public ChannelFuture write(final Object msg) {
        ChannelFuture future = new ChannelFuture(channel);
        // Handed to the executor instead of run inline, with the outbound walk starting at the
        // tail.
        ChannelErrors.executeSafely(executor, new Invoker(tail, msg, future));
        return future;
    }

    private void initializeChannel(SparseArray attachments, Codec codec) throws IOException {
        channel.initialize(attachments);
        // The codec is installed only after the channel opened and registered, so a failed open
        // installs no handlers.
        codec.install(this);
    }

    public ChannelFuture connect(final String host, final int port, final SparseArray attachments, final Codec codec, final long timeout) {
        final ChannelFuture future = new ChannelFuture(channel);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The failure is recorded and the new connect is not attempted.
                if (connectFuture != null) {
                    future.setFailure(new ConnectionInProgressException("Already in connection progress"));
                    return;
                }

                try {
                    initializeChannel(attachments, codec);
                } catch (Throwable cause) {
                    // A failed setup closes the channel and fails the future, and no connect is
                    // attempted.
                    channel.disconnect();
                    future.setFailure(cause);
                    return;
                }
                InetSocketAddress address = new InetSocketAddress(host, port);
                doConnect(address, future, timeout);
            }
        });
        return future;
    }

    public void addLast(String name, ChannelHandler handler) {
        AbstractContext context = new DefaultContext(this, name, handler);
        // The handler sees its context before it is linked in, so during handlerAdded its prev and
        // next are still null.
        handler.handlerAdded(context);
        // Inserts just before the tail, so handlers follow the head in the order they were added.
        context.next = tail;
        context.prev = tail.prev;
        //链式引用关系
        tail.prev.next = context;
        tail.prev = context;
    }

    public void fireExceptionCaught(Throwable cause) {
        head.exceptionCaught(cause);
    }

    void fireChannelRead(ByteBuffer data) {
        // Only the first inbound context is called here; passing data further is up to its
        // handler.
        AbstractContext context = head.findNextInbound();
        if (context != null) {
            ((InboundHandler) context.getHandler()).channelRead(data);
        }
    }

    /**
     * 接收socket连接完成事件
     */
    public void finishConnect() {
        try {
            channel.getIo().finishConnect();
            // Completes the future before enabling reads. If finishConnect throws, the catch fails
            // the future instead.
            completeConnect(null);
            if (channel.getIo().isConnected()) {
                enableRead();
            }
        } catch (final Throwable cause) {
            completeConnect(cause);
        } finally {
            if (connectTimeoutTask != null) {
                connectTimeoutTask.cancel();
                connectTimeoutTask = null;
            }
            // Cleared in every case so a new connect can start once this attempt ends.
            connectFuture = null;
        }
    }

    private void enableRead() {
        try {
            SelectionKey key = channel.getSelectionKey();
            if (!key.isValid()) {
                return;
            }

            int interests = key.interestOps();
            // Adds OP_READ only when it is missing and keeps the other interest bits. For example,
            // interest 4 (OP_WRITE) becomes 4 | 1 = 5.
            if ((interests & SelectionKey.OP_READ) == 0) {
                interests |= SelectionKey.OP_READ;
                key.interestOps(interests);
            }
        } catch (final Exception exception) {
            // The error is reported in a later executor run, while the disconnect is requested at
            // once.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    head.exceptionCaught(exception);
                }
            });
            channel.disconnect();
        }
    }

    public void close() {
        if (executor.inEventLoop()) {
            tail.findOutboundHandler().close(new ChannelFuture(channel));
            return;
        }
        ChannelErrors.executeSafely(executor, new Runnable() {
            @Override
            public void run() {
                tail.findOutboundHandler().close(new ChannelFuture(channel));
            }
        });
    }

    public EventExecutor getExecutor() {
        return executor;
    }

    final void doConnect(SocketAddress address, ChannelFuture future, long timeout) {
        // Searches backward from the tail for the first outbound context, which is the head unless
        // other outbound handlers were added.
        AbstractContext context = tail.findPrevOutbound();
        if (context != null) {
            try {
                // A true return means the connect finished at once. A false return means it is
                // pending, and the result comes later from finishConnect or the timeout.
                if (((OutboundHandler) context.getHandler()).connect(address)) {
                    enableRead();
                    future.setSuccess(null);
                } else {
                    connectFuture = future;
                    scheduleConnectTimeout(timeout);
                }
            } catch (Exception exception) {
                future.setFailure(exception);
            }
        }
    }

    /**
     * Takes the pending future and clears it before completing it, so only the first of
     * finishConnect or the timeout completes it.
     */
    final void completeConnect(Throwable cause) {
        ChannelFuture future = connectFuture;
        connectFuture = null;
        if (future != null) {
            if (cause != null) {
                future.setFailure(cause);
            } else {
                future.setSuccess(null);
            }
        }
    }

    void fireReadComplete() {
        AbstractContext context = head.findNextInbound();
        if (context != null) {
            ((InboundHandler) context.getHandler()).channelReadComplete();
        }
    }

    void fireInactive() {
        AbstractContext context = head.findNextInbound();
        if (context != null) {
            ((InboundHandler) context.getHandler()).channelInactive();
        }
        // A lost connection also stops any pending connect timeout.
        if (connectTimeoutTask != null) {
            connectTimeoutTask.cancel();
            connectTimeoutTask = null;
        }
    }

    class Invoker implements Runnable {

        private AbstractContext context;
        private Object message;
        private ChannelFuture future;

        public Invoker(AbstractContext context, Object message, ChannelFuture future) {
            this.context = context;
            this.message = message;
            this.future = future;
        }

        protected void invoke(AbstractContext context, final Object msg, ChannelFuture future) {
            // A write on an unconnected channel fails its future before reaching any handler.
            if (!channel.getIo().isConnected()) {
                future.setFailure(ChannelErrors.connectionError(channel));
                return;
            }
            OutboundHandler handler = context.findOutboundHandler();
            if (handler != null) {
                handler.write(msg, future);
            }
        }

        @Override
        public final void run() {
            try {
                invoke(context, message, future);
            } finally {
                // Cleared after running so a retained Invoker no longer holds the message or the
                // future.
                context = null;
                message = null;
                future = null;
            }
        }
    }
}

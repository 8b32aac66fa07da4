/*
 * Wraps a non-blocking SocketChannel for one connection. open creates it and applies socket
 * options, register attaches it to a selector with no interest, and connect starts the connection,
 * so these calls must run in that order before any write. Writes are queued as buffer/future pairs
 * and drained in order by flushPending. A buffer the socket cannot take right now stays at the
 * head of the queue and is retried either through OP_WRITE interest on the selection key or as a
 * task on the connection's executor. close fails every queued future.
 */
package com.netease.nimlib.net.pipeline.nio;

import android.util.SparseArray;

import com.netease.nimlib.message.pipeline.channel.Channel;
import com.netease.nimlib.message.pipeline.channel.ChannelFuture;
import com.netease.nimlib.net.pipeline.util.ChannelErrors;

import java.io.IOException;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ChannelWriter {
    private SocketChannel channel;
    private SelectionKey selectionKey;
    private Channel connection;
    /**
     * Re-entry guard for flushPending; true while the queue is being drained.
     */
    private boolean writing = false;

    /**
     * FIFO of PendingWrite entries; only the head is being written, and it is removed only after
     * its buffer is fully sent.
     */
    private final List pendingWrites = new LinkedList();

    static class PendingWrite {
        ByteBuffer buffer;
        ChannelFuture future;
        PendingWrite(ByteBuffer buffer, ChannelFuture future) {
            this.buffer = buffer;
            this.future = future;
        }
    }

    public ChannelWriter(Channel connection) {
        this.connection = connection;
    }

    /**
     * With writeThread true, the key's interest set is replaced by OP_WRITE alone; otherwise
     * flushPending is posted to the connection's executor instead of waiting on the selector.
     */
    private void scheduleFlush(boolean writeThread) {
        if (writeThread){
            selectionKey.interestOps(SelectionKey.OP_WRITE);
        } else{
            connection.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    flushPending();
                }
            });
        }
    }

    /**
     * Maps a SocketOptions id to the matching Socket setter, casting the value to Integer or
     * Boolean; ids not listed are ignored, and the result is true in every case.
     */
    private boolean applySocketOption(int opt, Object o) throws SocketException {
        if (opt == SocketOptions.SO_RCVBUF) {
            channel.socket().setReceiveBufferSize((Integer) o);
        } else if (opt == SocketOptions.SO_SNDBUF) {
            channel.socket().setSendBufferSize((Integer) o);
        } else if (opt == SocketOptions.TCP_NODELAY) {
            channel.socket().setTcpNoDelay((Boolean) o);
        } else if (opt == SocketOptions.SO_KEEPALIVE) {
            channel.socket().setKeepAlive((Boolean) o);
        } else if (opt == SocketOptions.SO_REUSEADDR) {
            channel.socket().setReuseAddress((Boolean) o);
        } else if (opt == SocketOptions.SO_LINGER) {
            // A positive value turns lingering on with that timeout; zero or below turns it off.
            int linger = (Integer) o;
            channel.socket().setSoLinger(linger > 0, linger);
        } else if (opt == SocketOptions.IP_TOS) {
            channel.socket().setTrafficClass((Integer) o);
        }

        return true;
    }

    private void applySocketOptions(SparseArray options) throws SocketException {
        for(int i = 0; i < options.size(); i++) {
            applySocketOption(options.keyAt(i), options.valueAt(i));
        }
    }

    /**
     * Returns true only when the buffer has been fully written and its future marked successful.
     * False means the buffer is still pending or an exception went to the pipeline, and in both
     * cases the future is left uncompleted.
     */
    private boolean writeBuffer(ByteBuffer buffer, ChannelFuture future) {
        final int expected = buffer.remaining();
        boolean writeThread = true;
        if (expected == 0) {
            future.setSuccess((Object) null);
            return true;
        }

        // socket buffer full: wait for OP_WRITE; too many attempts: retry later on the executor
        int attempt = 9;
        // Counting from 9 up to 16 allows at most seven write calls per pass; e.g. if every call
        // sends only part of the buffer, the eighth iteration hands the retry to the executor.
        while (true) {
            try {
                if (attempt >= 16) {
                    writeThread = false;
                    this.scheduleFlush(writeThread);
                    return false;
                }
                // A write that moves no bytes means the socket send buffer is full.
                if (this.channel.write(buffer) == 0) {
                    this.scheduleFlush(writeThread);
                    return false;
                }
                if (buffer.remaining() <= 0) {
                    future.setSuccess((Object) null);
                    return true;
                }
            } catch (Throwable t) {
                // Failures are reported to the pipeline rather than to the future, and the entry
                // stays queued.
                connection.getPipeline().fireExceptionCaught(t);
                return false;
            }
            attempt++;
        }
    }

    public int read(ByteBuffer bb) throws IOException {
        return channel.read(bb);
    }

    /**
     * Registers with interest 0 and the given Channel as the key's attachment; the key is kept for
     * later interest changes, so this must precede connect or any write that can stall.
     */
    public SelectionKey register(Selector selector, Channel channel) throws ClosedChannelException {
        selectionKey = this.channel.register(selector, 0, channel);
        return selectionKey;
    }

    public void open(SparseArray options) throws IOException {
        channel = SelectorProvider.provider().openSocketChannel();
        channel.configureBlocking(false);
        applySocketOptions(options);
    }

    /**
     * Queues first so order is kept even when a flush is already running or blocked.
     */
    public void write(ByteBuffer buffer, ChannelFuture future) {
        pendingWrites.add(new PendingWrite(buffer, future));
        flushPending();
    }

    public boolean isOpen() {
        return channel != null && channel.isOpen();
    }

    public boolean connect(SocketAddress address) throws IOException {
        return doConnect(address);
    }

    public boolean isConnected() {
        return channel != null && channel.isOpen() && channel.isConnected();
    }

    /**
     * A false result from the non-blocking connect means the connection is still pending, so the
     * key is switched to OP_CONNECT; on any failure the channel is closed and the original
     * throwable rethrown.
     */
    protected boolean doConnect(SocketAddress address) throws IOException {
        boolean connected;
        try {
            connected = channel.connect(address);
            if (!connected) {
                selectionKey.interestOps(SelectionKey.OP_CONNECT);
            }
        } catch (Throwable t) {
            try {
                channel.close();
            } catch (IOException ignored) {

            }
            throw t;
        }

        return connected;
    }

    /**
     * Closes the socket, then fails every queued future with the error from
     * ChannelErrors.connectionError and empties the queue.
     */
    public void close() throws IOException {
        channel.close();
        for (Object obj : pendingWrites) {
            ((PendingWrite)obj).future.setFailure(ChannelErrors.connectionError(connection));
        }
        pendingWrites.clear();
    }

    /**
     * flush pending information
     */
    public void flushPending() {
        // The flag makes nested or repeated calls, such as a write issued while draining, return
        // at once instead of writing out of order.
        if (writing) {
            return;
        } else {
            writing = true;
        }

        while (!pendingWrites.isEmpty()) {
            PendingWrite pending = (PendingWrite) pendingWrites.get(0);
            // Stops at the first buffer not fully sent, leaving it at the head for the next flush.
            if (!writeBuffer(pending.buffer, pending.future))
                break;

            pendingWrites.remove(0);
        }
        writing = false;
    }

    public boolean isWriting() {
        return writing;
    }

    public void finishConnect() throws IOException {
        if (!channel.finishConnect()) {
            // A connect that finishConnect reports as still pending raises an Error instead of
            // waiting.
            throw new Error();
        }
    }
}

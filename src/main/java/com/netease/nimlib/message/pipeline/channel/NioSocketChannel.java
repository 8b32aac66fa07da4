/*
 * Socket channel driven by the shared event loop. initialize opens the socket with the attachments
 * and registers it with the executor's selector. The pipeline sends outbound calls to its
 * ChannelWriter, and read pulls incoming bytes and passes them into the pipeline. Closing reaches
 * close through the pipeline's head, which completes closeFuture and fires channelInactive when
 * the socket went from connected to disconnected.
 */
package com.netease.nimlib.message.pipeline.channel;

import android.util.SparseArray;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.message.pipeline.handler.EventExecutor;
import com.netease.nimlib.net.pipeline.nio.ChannelWriter;
import com.netease.nimlib.net.pipeline.util.ChannelErrors;
import com.netease.nimlib.push.net.traffic.TrafficStats2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;

public class NioSocketChannel implements Channel {

    private volatile SelectionKey selectionKey;

    private ChannelWriter socketIo;

    Pipeline pipeline;

    /**
     * Completed by the first close that gets past the writing check. Later closes return early
     * because it is already done.
     */
    private ChannelFuture closeFuture;

    public NioSocketChannel(EventExecutor eventExecutor) {
        pipeline = new Pipeline(this, eventExecutor);
        socketIo = new ChannelWriter(this);
        closeFuture = new ChannelFuture(this);
    }

    /**
     * Ends the read round and reports the error. It then disconnects if still connected and either
     * the peer closed or the failure was an IOException. Other errors leave the connection open.
     */
    private void handleReadError(Throwable e, boolean isClosed) {
        pipeline.fireReadComplete();

        pipeline.fireExceptionCaught(e);
        if (this.isConnected() && (isClosed || e instanceof IOException)) {
            disconnect();
        }
    }

    private void register() throws IOException {
        boolean failed = false;
        // Tries at most twice. On a CancelledKeyException the selector is rebuilt and registration
        // retried once, and a second failure is rethrown.
        for (; ; ) {
            try {
                selectionKey = getIo().register(getExecutor().getSelector(), this);
                return;
            } catch (CancelledKeyException e) {
                if (failed) {
                    throw e;
                }
                /** 重建selector*/
                getExecutor().rebuildSelector();
                failed = true;
            }
        }
    }

    public ChannelFuture write(final Object msg) {
        return pipeline.write(msg);
    }

    @Override
    public Pipeline getPipeline() {
        return pipeline;
    }

    public void initialize(SparseArray attachments) throws IOException {
        getIo().open(attachments);
        register();
    }

    /**
     * 关闭channel
     *
     * @param future 本次异步操作的future
     */
    @Override
    public void close(final ChannelFuture future) {

        // While a write is in progress the close is not done now. Instead a disconnect is queued
        // on the executor, which runs the pipeline close again later.
        if (getIo().isWriting()) {
            getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    disconnect();
                }
            });
            return;
        }

        if (closeFuture.isDone()) {
            return;
        }

        // Recorded before closing so channelInactive fires only on a connected-to-closed change.
        boolean wasActive = socketIo.isConnected();
        try {
            getIo().close();
            closeFuture.setSuccess(null);
        } catch (final Throwable t) {
            closeFuture.setFailure(t);
        } finally {
            if (wasActive && !getIo().isConnected()) {
                //是否socket断开触发的
                ChannelErrors.executeSafely(getExecutor(), new Runnable() {
                    @Override
                    public void run() {
                        pipeline.fireInactive();
                    }
                });
            }
            if (selectionKey != null) {
                selectionKey.cancel();
            }
        }
    }

    public void setSelectionKey(SelectionKey key) {
        this.selectionKey = key;
    }

    public ChannelWriter getIo() {
        return socketIo;
    }

    @Override
    public EventExecutor getExecutor() {
        return pipeline.getExecutor();
    }

    @Override
    public boolean isConnected() {
        return socketIo.isOpen();
    }

    @Override
    public void disconnect() {
        pipeline.close();
    }

    public SelectionKey getSelectionKey() {
        return selectionKey;
    }

    /**
     * 接收socket读事件，读取socket数据
     */
    public void read() {
        boolean close = false;
        int readCount = 0;
        try {
            // Each round reads into a new 1024-byte buffer, and the loop continues only after a
            // full buffer. For example, three full reads and then 300 bytes give four rounds.
            // readCount counts full rounds, so at most 16 reads happen per call.
            int code = 0;
            // 缓冲区读满时继续读取，单次最多16轮
            do {
                ByteBuffer buffer = ByteBuffer.allocate(1024);
                code = socketIo.read(buffer);
                if (code > 0) {
                    TrafficStats2.getInstance().recordReceive(code, buffer);
                    pipeline.fireChannelRead(buffer);
                } else {
                    Logger.debug("NioSocketChannel", "socket read amount: " + code);
                    // Zero bytes just ends the round. A negative count means the peer closed the
                    // stream, so a disconnect follows.
                    if (code < 0) {
                        close = true;
                    }
                    break;
                }
            }
            while (code >= 1024 && ++readCount < 16);
            // Runs after a break too, so each read call ends with one read-complete event.
            pipeline.fireReadComplete();
            if (close && isConnected()) {
                disconnect();
            }
        } catch (Throwable e) {
            handleReadError(e, close);
        }
    }
}

/*
 * Builds socket connections: each connect call creates a new NioSocketChannel on the one shared
 * EventExecutor and passes the current attachments, codec and timeout into that channel's
 * pipeline. Settings are read at connect time, so they must be set before connect to take effect.
 * The setters return this for chaining.
 */
package com.netease.nimlib.message.pipeline;

import android.util.SparseArray;

import com.netease.nimlib.message.pipeline.channel.Channel;
import com.netease.nimlib.message.pipeline.channel.ChannelFuture;
import com.netease.nimlib.message.pipeline.channel.Codec;
import com.netease.nimlib.message.pipeline.channel.NioSocketChannel;
import com.netease.nimlib.message.pipeline.handler.EventExecutor;

/**
 * Description:
 * 轻量级socket处理组件框架
 */
public final class SocketClient {

    /**
     * Channel options keyed by an int flag. Every write here locks this array's own monitor.
     */
    private final SparseArray attachments = new SparseArray();

    private EventExecutor eventExecutor = new EventExecutor();

    private Codec codec;

    /**
     * Connect timeout in milliseconds, which the pipeline adds to SystemClock.elapsedRealtime. It
     * is 0 unless setTimeout is called.
     */
    private long timeout;

    private Channel newChannel() {
        return new NioSocketChannel(eventExecutor);
    }

    public final ChannelFuture connect(String ip, int port) {
        return newChannel().getPipeline().connect(ip, port, attachments, codec, timeout);
    }

    /**
     * 设置channel参数
     */
    public final SocketClient setAttachment(int flag, Object attachment) {
        // A null attachment removes the flag, so null is never stored.
        if (attachment == null) {
            synchronized (attachments) {
                attachments.remove(flag);
            }
        } else {
            synchronized (attachments) {
                attachments.put(flag, attachment);
            }
        }
        return this;
    }

    public final SocketClient setTimeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    public final SocketClient setCodec(Codec codec) {
        this.codec = codec;
        return this;
    }

    /**
     * Stops the executor shared by every channel this client created, not a single connection.
     */
    public final void shutdown() {
        if (eventExecutor != null) {
            eventExecutor.shutdown();
        }
    }
}

/*
 * Contract between the pipeline and the socket transport: setup, writes, close and connection
 * state. It also gives access to the pipeline, the ChannelWriter doing raw IO, the executor and
 * the selector registration key.
 */
package com.netease.nimlib.message.pipeline.channel;

import android.util.SparseArray;

import com.netease.nimlib.message.pipeline.handler.EventExecutor;
import com.netease.nimlib.net.pipeline.nio.ChannelWriter;

import java.io.IOException;
import java.nio.channels.SelectionKey;

public interface Channel {

    /**
     * 初始化channel
     *
     * @param attachments channel属性
     */
    void initialize(SparseArray attachments) throws IOException;

    /**
     * 写数据到channel
     *
     * @param data 要写入的数据， 当前只支持ByteBuffer
     */
    ChannelFuture write(Object data);

    /**
     * 关闭当前channel
     *
     * @see ChannelFuture
     */
    void close(ChannelFuture future);

    /**
     * 断开连接
     */
    void disconnect();

    /**
     * 是否连接着
     */
    boolean isConnected();

    Pipeline getPipeline();

    /**
     * Raw socket IO, which HeadContext uses for connect, write and close.
     */
    ChannelWriter getIo();

    EventExecutor getExecutor();

    SelectionKey getSelectionKey();
}

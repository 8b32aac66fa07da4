package com.netease.nimlib.message.pipeline.handler;

/**
 * Handles what comes in from the socket, passed on from the head toward the tail.
 */
public interface InboundHandler extends ChannelHandler {

    void channelRead(Object msg);

    void channelReadComplete();

    void channelInactive();
}

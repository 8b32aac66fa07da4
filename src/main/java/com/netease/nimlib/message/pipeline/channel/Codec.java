package com.netease.nimlib.message.pipeline.channel;

/**
 * Puts the handlers that turn bytes into messages, and back, into a new channel's pipeline.
 */
public interface Codec {

    void install(Pipeline pipeline);
}

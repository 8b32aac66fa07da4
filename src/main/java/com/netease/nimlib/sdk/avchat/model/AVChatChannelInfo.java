package com.netease.nimlib.sdk.avchat.model;

/**
 * A room created by createRoom: when the server made it.
 */
public interface AVChatChannelInfo {

    /**
     * The server's creation time of the room, in milliseconds.
     */
    long getTimetagMs();
}

package com.netease.nimlib.sdk.avchat.model;

/**
 * A proxy the media engine connects through (scheme "socks5"); set before joining a channel.
 */
public class AVChatNetworkProxy {

    /**
     * Set to "socks5", the scheme the proxy is meant for.
     */
    public String scheme;

    public String host;

    public int port;

    public String userName;

    public String userPassword;
}

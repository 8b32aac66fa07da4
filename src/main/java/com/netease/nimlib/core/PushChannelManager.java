package com.netease.nimlib.core;

/**
 * What the server allows the push side to do with its channel. No server grant is held here.
 */
public class PushChannelManager {

    private static final PushChannelManager INSTANCE = new PushChannelManager();

    /**
     * Never set in this class, so it stays false.
     */
    private boolean serverGranted;

    public static PushChannelManager getInstance() {
        return INSTANCE;
    }

    /** Whether the server lets the push side end its own process. */
    public boolean isServerGranted() {
        return serverGranted;
    }
}

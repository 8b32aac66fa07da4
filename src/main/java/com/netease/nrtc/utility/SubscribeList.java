package com.netease.nrtc.utility;

/**
 * Takes the uids a stats source hands out one by one.
 */
public interface SubscribeList {
    /**
     * Each uid comes in its own call; there is no call that marks the end of the list.
     */
    void accept(long uid);
}

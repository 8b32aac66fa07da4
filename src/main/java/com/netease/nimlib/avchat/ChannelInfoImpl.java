/*
 * Serializable holder for a channel time tag in milliseconds, set directly and read through the
 * AVChatChannelInfo interface.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo;

import java.io.Serializable;

public class ChannelInfoImpl implements AVChatChannelInfo, Serializable {
    private long timetagMs;

    public void setTimetagMs(long timetagMs) {
        this.timetagMs = timetagMs;
    }

    @Override
    public long getTimetagMs() {
        return timetagMs;
    }
}

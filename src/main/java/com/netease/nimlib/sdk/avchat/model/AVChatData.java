package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.sdk.avchat.constant.AVChatType;

import java.io.Serializable;

/**
 * A call as the app sees it: the other account, the channel id and the kind of call. Serializable,
 * as a request's result is.
 */
public interface AVChatData extends Serializable {

    String getAccount();

    /**
     * The channel id that ties events to this call.
     */
    long getChatId();

    AVChatType getChatType();

    String getExtra();

    String getPushSound();

    long getTimeTag();
}

package com.netease.nimlib.sdk.msg.model;

import java.io.Serializable;

/**
 * A pin on a message: who pinned it, with what extension, and when.
 */
public interface MsgPinOption extends Serializable {

    /**
     * The account that pinned the message, not the message's sender.
     */
    String getAccount();

    String getExt();

    long getCreateTime();

    long getUpdateTime();
}

package com.netease.nimlib.sdk.msg.model;

import java.io.Serializable;

/**
 * A pinned message: its key and its pin.
 */
public interface MsgPinSyncResponseOption extends Serializable {

    /**
     * The key names the pinned message. getPinOption says who pinned it.
     */
    MessageKey getKey();

    MsgPinOption getPinOption();
}

package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.msg.model.IMMessage;

/**
 * Given by the app: its own ticker and text for a message's status-bar notification; null or
 * empty leaves the SDK's.
 */
public interface MessageNotifierCustomization {

    /**
     * Return null or empty to keep the SDK's own text.
     */
    String makeNotifyContent(String nick, IMMessage message);

    String makeTicker(String nick, IMMessage message);
}

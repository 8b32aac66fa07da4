package com.netease.nimlib.core;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.service.EventDispatcher;

/**
 * Hands content from one side of the SDK to the other. Both sides share the app's process here,
 * so the content is posted to the observers of the topic named by its type.
 */
public abstract class BaseExecutor {

    abstract String getType();

    public void send(String content, String type) {
        Logger.debug("executor", getType() + " sends " + type);
        // getType only labels the log line; the topic is the type argument.
        EventDispatcher.post(type, content);
    }
}

package com.netease.nimlib.sdk.msg.model;

import java.io.Serializable;

/**
 * How a message is pushed: enablePushNick puts the sender's name before a team message's push
 * text.
 */
public class MessageConfig implements Serializable {

    /**
     * On by default. Setting it to false pushes team messages without the sender's name.
     */
    public boolean enablePushNick = true;
}

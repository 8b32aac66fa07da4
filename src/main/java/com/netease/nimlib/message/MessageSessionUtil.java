package com.netease.nimlib.message;

import com.netease.nimlib.NimClientContext;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

/**
 * The session id a message has at the server: its receiver. That is the team for a team message,
 * the other side for a one-to-one message this account sent, and this account for one it received.
 */
public class MessageSessionUtil {

    public static String getSessionId(IMMessageImpl message) {
        // The local session id of a received one-to-one message is the other side, but the server
        // files it under this account.
        if (message.getSessionType() == SessionTypeEnum.P2P && message.getDirect() == MsgDirectionEnum.In) {
            return NimClientContext.getAccount();
        }
        return message.getSessionId();
    }
}

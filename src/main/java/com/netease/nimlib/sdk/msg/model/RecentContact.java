package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.util.Map;

/**
 * A session in the list of recent sessions: the other side, its last message and how many of its
 * messages are unread.
 */
public interface RecentContact {

    String getContactId();

    SessionTypeEnum getSessionType();

    String getFromAccount();

    String getRecentMessageId();

    String getContent();

    /**
     * The message type as its int wire value, not as a MsgTypeEnum. MsgTypeEnum.typeOfValue
     * converts it.
     */
    int getMsgType();

    MsgStatusEnum getMsgStatus();

    String getAttachStr();

    long getTime();

    /**
     * The number of unread messages in this session.
     */
    int getUnreadCount();

    Map getExtension();
}

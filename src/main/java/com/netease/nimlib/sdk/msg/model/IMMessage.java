/*
 * Declares the read side of a message; status and attachment status are the only fields callers
 * can change through this type. The attachment comes both raw, from getAttachStr, and parsed as a
 * MsgAttachment.
 */
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import java.io.Serializable;

/**
 * A message as the app sees it.
 */
public interface IMMessage extends Serializable {

    /**
     * Client-side id, paired with getServerId the way uuid and serverId are paired in MessageKey.
     */
    String getUuid();

    long getServerId();

    String getSessionId();

    SessionTypeEnum getSessionType();

    String getFromAccount();

    /**
     * MsgDirectionEnum.directionOfValue turns any value but 0 into In.
     */
    MsgDirectionEnum getDirect();

    long getTime();

    MsgTypeEnum getMsgType();

    String getContent();

    String getAttachStr();

    MsgAttachment getAttachment();

    MsgStatusEnum getStatus();

    void setStatus(MsgStatusEnum status);

    AttachStatusEnum getAttachStatus();

    void setAttachStatus(AttachStatusEnum attachStatus);

    String getPushContent();

    MsgThreadOption getThreadOption();

    long getQuickCommentUpdateTime();
}

package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;

/**
 * The attachment of a call-record message: the call's kind, state, length and extension.
 */
public interface AVChatAttachment extends MsgAttachment {

    int getDuration();

    boolean isMultiUser();

    /**
     * The extendMessage given in AVChatNotifyOption, kept in the call record.
     */
    String getExtendMessage();

    AVChatRecordState getState();

    AVChatType getType();
}

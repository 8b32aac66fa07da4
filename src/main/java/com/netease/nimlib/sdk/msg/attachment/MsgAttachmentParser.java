package com.netease.nimlib.sdk.msg.attachment;

/**
 * Builds the attachment of one message type from its JSON.
 */
public interface MsgAttachmentParser {

    /**
     * attach is the JSON of one message's attachment field.
     */
    MsgAttachment parse(String attach);
}

package com.netease.nimlib.sdk.msg.attachment;

/**
 * The file of an video message.
 */
public class VideoAttachment extends FileAttachment {

    /**
     * attach is the whole attachment JSON, handed unchanged to FileAttachment.
     */
    public VideoAttachment(String attach) {
        super(attach);
    }
}

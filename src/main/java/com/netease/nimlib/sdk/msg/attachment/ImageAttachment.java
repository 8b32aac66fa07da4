package com.netease.nimlib.sdk.msg.attachment;

/**
 * The file of an image message.
 */
public class ImageAttachment extends FileAttachment {

    /**
     * Fields specific to images stay in the kept JSON, unread here.
     */
    public ImageAttachment(String attach) {
        super(attach);
    }
}

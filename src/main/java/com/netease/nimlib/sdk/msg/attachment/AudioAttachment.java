package com.netease.nimlib.sdk.msg.attachment;

/**
 * The file of an audio message.
 */
public class AudioAttachment extends FileAttachment {

    /**
     * Fields specific to audio stay in the kept JSON, unread here.
     */
    public AudioAttachment(String attach) {
        super(attach);
    }
}

package com.netease.nimlib.message;

/**
 * Holds the message area's shared parts: the attachment factory.
 */
public class ServiceLocator {

    /**
     * Created eagerly, so every caller shares one attachment factory.
     */
    private static final ServiceLocator INSTANCE = new ServiceLocator();

    private final MsgAttachmentFactory attachmentFactory = new MsgAttachmentFactory();

    public static ServiceLocator getInstance() {
        return INSTANCE;
    }

    public MsgAttachmentFactory getAttachmentFactory() {
        return attachmentFactory;
    }
}

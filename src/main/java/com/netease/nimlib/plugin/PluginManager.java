package com.netease.nimlib.plugin;

import com.netease.nimlib.avchat.AVChatRecord;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;

/**
 * The IM library's plugins, asked for what the library itself cannot do: the call layer parses
 * the attachments of call-record messages; a type no one parses stays without an attachment.
 */
public class PluginManager {

    /**
     * One shared instance; the class keeps no state of its own.
     */
    private static final PluginManager INSTANCE = new PluginManager();

    public static PluginManager getInstance() {
        return INSTANCE;
    }

    /** The call layer's attachment, a call record, for a message of type avchat; null for others. */
    public MsgAttachment parseAttachment(int type, String content) {
        // Only avchat messages get an attachment here. The content goes to AVChatRecord unchanged.
        if (type == MsgTypeEnum.avchat.getValue()) {
            return AVChatRecord.fromJsonString(content);
        }
        return null;
    }
}

package com.netease.nimlib.plugin;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;

/**
 * The IM library's plugins, asked for what the library itself cannot do. No plugin of this build
 * parses attachments, so a type the attachment factory has no parser for stays without one.
 */
public class PluginManager {

    private static final PluginManager INSTANCE = new PluginManager();

    public static PluginManager getInstance() {
        return INSTANCE;
    }

    public MsgAttachment parseAttachment(int type, String content) {
        return null;
    }
}

package com.netease.nimlib.sdk.msg.attachment;

import java.io.Serializable;

/**
 * What a message carries beside its text (a file, a place, a notification, ...), written as the
 * JSON of the message's attachment field.
 */
public interface MsgAttachment extends Serializable {

    /** The attachment's JSON; send is true for the form that goes to the server. */
    String toJson(boolean send);
}

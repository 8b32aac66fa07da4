package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.msg.model.IMMessage;

/**
 * A customization whose ticker and text may be styled (CharSequence); the SDK asks these instead
 * of the plain ones.
 */
public interface MessageNotifierCustomizationCompat extends MessageNotifierCustomization {

    /**
     * Asked instead of makeNotifyContent, so styled text survives as a CharSequence.
     */
    CharSequence makeNotifyContentChars(String nick, IMMessage message);

    CharSequence makeTickerChars(String nick, IMMessage message);
}

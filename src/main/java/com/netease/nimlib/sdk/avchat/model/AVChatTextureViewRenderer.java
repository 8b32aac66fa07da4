/*
 * Deprecated subclass of TextureViewRender that adds no behaviour of its own: each of its four
 * constructors passes its arguments unchanged to the matching parent constructor, so an instance
 * acts exactly like the parent renderer.
 */
package com.netease.nimlib.sdk.avchat.model;

import android.content.Context;
import android.util.AttributeSet;

import com.netease.nrtc.sdk.video.TextureViewRender;

/**
 * @deprecated 请使用{@link com.netease.nrtc.sdk.video.TextureViewRender}
 */
@Deprecated
public class AVChatTextureViewRenderer extends TextureViewRender {

    public AVChatTextureViewRenderer(Context context) {
        super(context);
    }

    public AVChatTextureViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AVChatTextureViewRenderer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AVChatTextureViewRenderer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}

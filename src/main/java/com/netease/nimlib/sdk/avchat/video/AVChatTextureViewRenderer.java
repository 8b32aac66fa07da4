/*
 * Renderer view that subclasses TextureViewRender without adding behavior. Each of its four
 * constructors forwards its context, attribute set and style arguments unchanged.
 */
package com.netease.nimlib.sdk.avchat.video;

import android.content.Context;
import android.util.AttributeSet;

import com.netease.nrtc.sdk.video.TextureViewRender;

public class AVChatTextureViewRenderer extends TextureViewRender {

    public AVChatTextureViewRenderer(Context context) {
        super(context);
    }

    public AVChatTextureViewRenderer(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public AVChatTextureViewRenderer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AVChatTextureViewRenderer(Context context, AttributeSet attrs, int defStyle, int defStyleRes){
        super(context, attrs, defStyle, defStyleRes);
    }

}

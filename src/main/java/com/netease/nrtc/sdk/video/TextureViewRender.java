/*
 * Exposes TextureViewRenderer in the SDK's public video package, so apps can create it in code or
 * declare it in layouts.
 */
package com.netease.nrtc.sdk.video;

import android.content.Context;
import android.util.AttributeSet;

import com.netease.nrtc.video.render.TextureViewRenderer;

public class TextureViewRender extends TextureViewRenderer {

    /**
     * Each of the four constructors passes its arguments unchanged to the matching superclass
     * constructor, covering the standard View forms.
     */
    public TextureViewRender(final Context context) {
        super(context);
    }

    public TextureViewRender(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextureViewRender(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TextureViewRender(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}

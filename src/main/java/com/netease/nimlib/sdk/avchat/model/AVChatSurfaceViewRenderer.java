/*
 * Deprecated subclass of SurfaceViewRenderer that adds no behaviour of its own: each of its four
 * constructors passes its arguments unchanged to the matching parent constructor, so an instance
 * acts exactly like the parent renderer.
 */
package com.netease.nimlib.sdk.avchat.model;

import android.content.Context;
import android.util.AttributeSet;

import com.netease.nrtc.video.render.SurfaceViewRenderer;

/**
 * @deprecated 请使用{@link com.netease.nrtc.video.render.SurfaceViewRenderer}
 */
@Deprecated
public class AVChatSurfaceViewRenderer extends SurfaceViewRenderer {

    public AVChatSurfaceViewRenderer(Context context) {
        super(context);
    }

    public AVChatSurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AVChatSurfaceViewRenderer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AVChatSurfaceViewRenderer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}

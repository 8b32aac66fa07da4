/*
 * View renderer that adds no behavior to SurfaceViewRenderer. Its four constructors follow the
 * standard Android View constructor forms and forward every argument unchanged to the superclass.
 */
package com.netease.nimlib.sdk.avchat.video;

import android.content.Context;
import android.util.AttributeSet;

import com.netease.nrtc.video.render.SurfaceViewRenderer;

public class AVChatSurfaceViewRenderer extends SurfaceViewRenderer {
    /**
     * Standard View constructor.
     */
    public AVChatSurfaceViewRenderer(Context context) {
        super(context);
    }

    /**
     * Standard View constructor.
     */
    public AVChatSurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Style-aware forms: defStyle, and defStyleRes below, are passed through for the superclass to
     * resolve.
     */
    public AVChatSurfaceViewRenderer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AVChatSurfaceViewRenderer(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle,defStyleRes);
    }
}

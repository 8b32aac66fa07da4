/*
 * Exposes SurfaceViewRenderer in the SDK's public video package, so apps can place it in code or
 * in layouts.
 */
package com.netease.nrtc.sdk.video;

import android.content.Context;
import android.util.AttributeSet;

import com.netease.nrtc.video.render.SurfaceViewRenderer;

/**
 * Displays the video stream on a SurfaceView.
 */
public class SurfaceViewRender extends SurfaceViewRenderer {

    /**
     * Each of the four constructors passes its arguments to the matching superclass constructor
     * unchanged, covering the standard View forms that code and XML inflation call.
     */
    public SurfaceViewRender(Context context) {
        super(context);
    }

    public SurfaceViewRender(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SurfaceViewRender(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SurfaceViewRender(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}

package com.netease.nrtc.video.render;

/**
 * What a render reports about the frames it draws.
 */
public interface RendererEvents {
    void onFirstFrameRendered();

    /**
     * Called with the buffer's unrotated width and height, and the rotation in degrees.
     */
    void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);

    void onRenderFps(int fps);
}

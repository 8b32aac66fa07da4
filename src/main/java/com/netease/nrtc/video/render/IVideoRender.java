package com.netease.nrtc.video.render;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.ISnapshooter;

/**
 * Where the frames of one user are drawn. A render belongs to one session (user id) at a time.
 */
public interface IVideoRender {
    /**
     * True when the render takes this session or already has it; false when another session holds
     * it.
     */
    boolean attachToSession(long sessionId);

    void detachFromSession();

    long getAttachedSession();

    boolean isAttachedToSession();

    /**
     * Prepares an external render; true when it can take frames.
     */
    boolean initialize();

    /**
     * True for a render the application draws itself, false for the SDK's GL views.
     */
    boolean isExternalRender();

    void release();

    void renderFrame(VideoFrame frame);

    boolean snapshot(ISnapshooter snapshooter);
}

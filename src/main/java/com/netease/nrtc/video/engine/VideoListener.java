package com.netease.nrtc.video.engine;

import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.video.VideoFrame;

/**
 * Events of the video engine for its owner. A session id names the local sender or the remote
 * user a receiver belongs to.
 */
public interface VideoListener {
    void notifyCaptureStarted(boolean success);

    void notifyCaptureStopped();

    /**
     * Capturer events: 1 opening, 2 error, 3 freeze, 4 closed, 5 opened, 10 switch done (message
     * "true" for the front camera), 11 switch error.
     */
    void notifyEvent(long sessionId, int event, String message);

    void onFirstFrameAvailable(long sessionId);

    void onFirstFrameReceived(long sessionId);

    void onFirstFrameRendered(long sessionId);

    /**
     * The new size of the session's video, with its rotation.
     */
    void onFrameResolutionChanged(long sessionId, int width, int height, int rotation);

    void onRenderFps(long sessionId, int fps);

    void onFrameDropped(long sessionId);

    void onFrameError(long sessionId, int videoType);

    void onProfileLimitChanged(int limit);

    void onSnapshot(long sessionId, boolean success, String path);

    /**
     * Hands a captured frame, copied into bytes, to the owner; true when the owner changed it.
     */
    boolean onVideoFrameFilter(com.netease.nrtc.sdk.common.VideoFrame frame, boolean mirror);

    /**
     * Hands a captured frame with its copies to the owner; true when the owner changed it.
     */
    boolean onVideoFramesFilter(VideoFrame frame, VideoFrame[] copies, VideoFilterParameter parameter);
}

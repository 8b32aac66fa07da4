/*
 * Adapts an application-drawn render to IVideoRender. Every frame is passed straight to onFrame,
 * and the render records under a lock which session owns it, with 0 meaning unowned.
 * isExternalRender always returns true.
 */
package com.netease.nrtc.video.render;

import com.netease.nrtc.sdk.video.VideoFrame;

/**
 * A render the application draws itself: each frame goes to {@link #onFrame(VideoFrame)}.
 */
public abstract class IExternalVideoRender implements IVideoRender {
    private final Object sessionLock = new Object();
    private long sessionId;

    public abstract void onFrame(VideoFrame frame);

    /**
     * Same rule as the GL views: the first nonzero id claims the render.
     */
    @Override
    public boolean attachToSession(long sessionId) {
        synchronized (sessionLock) {
            // When already owned, only the same id succeeds. For example, if owned by 7, attaching
            // 7 returns true, while attaching 9 returns false and leaves 7 in place.
            if (this.sessionId != 0L) {
                return sessionId == this.sessionId;
            }
            // Attaching 0 stores 0, so the render stays free and false is returned.
            this.sessionId = sessionId;
            return sessionId != 0L;
        }
    }

    @Override
    public void detachFromSession() {
        synchronized (sessionLock) {
            sessionId = 0L;
        }
    }

    @Override
    public long getAttachedSession() {
        synchronized (sessionLock) {
            return sessionId;
        }
    }

    @Override
    public boolean isAttachedToSession() {
        synchronized (sessionLock) {
            return sessionId != 0L;
        }
    }

    @Override
    public boolean isExternalRender() {
        return true;
    }

    @Override
    public void renderFrame(VideoFrame frame) {
        onFrame(frame);
    }

    @Override
    public void release() {
        // This only clears the session claim, after which the render can be attached again.
        detachFromSession();
    }
}

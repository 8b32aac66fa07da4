package com.netease.nrtc.video.capture;

import android.content.Context;

import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;

/**
 * Base of capturers the application feeds itself: it keeps the observer the engine gives, to
 * which the application's frames go.
 */
public abstract class ExternalCapturer extends IVideoCapturer {
    /**
     * Volatile because initialize and the thread that feeds frames may differ. It is null before
     * initialize.
     */
    private volatile VideoCapturerObserver observer;

    @Override
    public Type getType() {
        return Type.EXTERNAL;
    }

    @Override
    public void initialize(Context applicationContext, SurfaceTextureHelper helper, VideoCapturerObserver capturerObserver) {
        this.observer = capturerObserver;
    }

    protected VideoCapturerObserver getVideoCapturerObserver() {
        return observer;
    }

    /**
     * Redeclared abstract so that every external capturer must implement stopCapture.
     */
    @Override
    public abstract void stopCapture();
}

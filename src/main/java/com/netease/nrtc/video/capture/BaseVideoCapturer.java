/*
 * Abstract base for camera capturers that holds the facing and texture flags fixed at
 * construction, plus the event listener and status callback that capture code reports to. It also
 * declares the callback interfaces and the CaptureError kinds passed back through them. Both
 * listener fields start null until setListeners is called.
 */
package com.netease.nrtc.video.capture;

import android.content.Context;
import android.graphics.Rect;

import com.netease.nrtc.sdk.video.CameraVideoCapturer;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;

/**
 * 自定义摄像头采集的基类
 */
public abstract class BaseVideoCapturer extends CameraVideoCapturer {
    protected final boolean isCapturingToTexture;
    protected Context appContext;
    protected final boolean isFrontFacing;
    protected StatusCallback statusCallback;
    public EventListener eventListener;
    public SurfaceTextureHelper surfaceHelper;


    /**
     * The first argument is stored as isFrontFacing and the second as isCapturingToTexture. Both
     * fields are final, so neither can change after construction.
     */
    public BaseVideoCapturer(boolean enable, boolean mirror) {
        this.isCapturingToTexture = mirror;
        this.isFrontFacing = enable;
    }

    /**
     * Overwrites both fields on every call, so passing null clears the matching one.
     */
    public void setListeners(EventListener eventListener, StatusCallback callback) {
        this.eventListener = eventListener;
        this.statusCallback = callback;
    }

    @Override
    public void dispose() {
    }

    public interface CallbackHolder {
        void setCallback(CapturerCallback callback);
    }

    public interface RectCallback {
        void onRectChanged(Rect rect);
    }

    public interface CapturerCallback {
        void onCaptureReady();
        void onCaptureError(CaptureError error, String tips);
    }

    public interface StatusCallback {
        void onCameraSwitchError(String message);
        void onCameraSwitchDone(boolean isFrontCamera);
    }

    public enum CaptureError {
        ERROR,
        FREEZE,
        NO_CAMERA2,
        LOW_PERFORMANCE,
        DISCONNECTED
    }

    public interface EventListener {

        void onCameraFreezed(String error);

        void onCameraError(String tips);

        void onCameraOpening(String tips);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }
}

/*
 * Relays capture-device lifecycle events to the owning CaptureManager's listener, tagging each
 * with that manager's native handle and a numeric event code. Every callback reads the manager's
 * config at call time and does nothing beyond logging when it is null.
 */
package com.netease.nrtc.video.channel;

import com.netease.nrtc.video.capture.BaseVideoCapturer;
import com.netease.yunxin.base.trace.Trace;

/**
 * Maps camera events to numeric event codes sent with the manager's native handle: opening 1,
 * error 2, freeze 3, closed 4, first frame 5.
 */
class CameraEventListener implements BaseVideoCapturer.EventListener {

    /**
     * Shared with CameraSwitchListener and CapturerObserver; all three reach the same config and
     * native handle through it.
     */
    final CaptureManager owner;

    CameraEventListener(CaptureManager manager) {
        owner = manager;
    }

    @Override
    public void onCameraError(String error) {
        Trace.i("CaptureManager", "onCamera Error :" + error);
        if (owner.config != null) {
            owner.config.notifyEvent(owner.getNativeHandle(), 2, error);
        }
    }

    @Override
    public void onCameraOpening(String message) {
        Trace.i("CaptureManager", "onCameraOpening :" + message);
        if (owner.config != null) {
            owner.config.notifyEvent(owner.getNativeHandle(), 1, message);
        }
    }

    @Override
    public void onCameraFreezed(String error) {
        Trace.i("CaptureManager", "onCameraFreezed :" + error);
        if (owner.config != null) {
            owner.config.notifyEvent(owner.getNativeHandle(), 3, error);
        }
    }

    @Override
    public void onFirstFrameAvailable() {
        if (owner.config != null) {
            owner.config.notifyEvent(owner.getNativeHandle(), 5, "open success");
        }
    }

    @Override
    public void onCameraClosed() {
        Trace.i("CaptureManager", "onCameraClosed");
        if (owner.config != null) {
            // Close carries an empty message because the callback receives no text.
            owner.config.notifyEvent(owner.getNativeHandle(), 4, "");
        }
    }
}

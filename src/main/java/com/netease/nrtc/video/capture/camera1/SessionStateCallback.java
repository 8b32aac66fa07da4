/*
 * Completes capture startup for Camera2Capturer once the session requested in createCaptureSession
 * is configured: it stores the session, applies default modes, starts the repeating request and
 * reports the outcome to the observer. Failures are reported to the event listener, to the
 * observer as a failed start, and to the capturer's listener while the app is in the foreground.
 */
package com.netease.nrtc.video.capture.camera1;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;

import com.netease.nrtc.video.capture.BaseVideoCapturer;
import com.netease.yunxin.base.trace.Trace;

class SessionStateCallback extends CameraCaptureSession.StateCallback {
    final Camera2Capturer capturer;

    SessionStateCallback(Camera2Capturer capturer) {
        this.capturer = capturer;
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
        this.capturer.checkCameraThread();
        // The session must be stored before submitRequest, which reads capturer.captureSession.
        this.capturer.captureSession = session;
        try {
            this.capturer.applyDefaultModes();
            this.capturer.submitRequest();
            this.capturer.notifyStarted(true);
        } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            if (this.capturer.eventListener != null) {
                Trace.e("Camera2Capturer", "Set request to camera failed");
                this.capturer.eventListener.onCameraError("Set request to camera failed");
            }
            // notifyStarted(false) is reached whether or not an eventListener exists.
            this.capturer.notifyStarted(false);
            if (this.capturer.listener != null && this.capturer.active.get()) {
                this.capturer.listener.onCaptureError(BaseVideoCapturer.CaptureError.ERROR, "CaptureSession Failed");
            }
        }
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
        this.capturer.checkCameraThread();
        Trace.e("Camera2Capturer", "onConfigureFailed");
        if (this.capturer.eventListener != null) {
            this.capturer.eventListener.onCameraError("CameraCaptureSession.StateCallback ConfigureFailed");
        }
        this.capturer.notifyStarted(false);
        if (this.capturer.listener != null && this.capturer.active.get()) {
            this.capturer.listener.onCaptureError(BaseVideoCapturer.CaptureError.ERROR, "onConfigureFailed ");
        }
    }
}

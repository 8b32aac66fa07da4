/*
 * Reports failed capture requests of the Camera2Capturer session: REASON_ERROR and REASON_FLUSHED
 * go to the event listener with their name, other reasons are only logged, and any failure reaches
 * the capturer's listener as ERROR while the app is in the foreground.
 */
package com.netease.nrtc.video.capture.camera1;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;

import com.netease.nrtc.video.capture.BaseVideoCapturer;
import com.netease.yunxin.base.trace.Trace;

class CaptureCallback extends CameraCaptureSession.CaptureCallback {
    final Camera2Capturer capturer;

    CaptureCallback(Camera2Capturer capturer) {
        this.capturer = capturer;
    }

    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        // Registered with cameraHandler in submitRequest, so it must run on the camera thread.
        this.capturer.checkCameraThread();
        Trace.e("Camera2Capturer", "onCaptureFailed failure :" + failure.getReason());
        switch (failure.getReason()) {
            case CaptureFailure.REASON_ERROR /*0*/:
                if (this.capturer.eventListener != null) {
                    this.capturer.eventListener.onCameraError("CameraCaptureSession.CaptureCallback CaptureFailed: REASON_ERROR");
                    break;
                }
                break;
            case CaptureFailure.REASON_FLUSHED /*1*/:
                if (this.capturer.eventListener != null) {
                    this.capturer.eventListener.onCameraError("CameraCaptureSession.CaptureCallback CaptureFailed: REASON_FLUSHED");
                    break;
                }
                break;
        }
        if (this.capturer.listener != null && this.capturer.active.get()) {
            this.capturer.listener.onCaptureError(BaseVideoCapturer.CaptureError.ERROR, "CameraCaptureSession.CaptureCallback");
        }
    }
}

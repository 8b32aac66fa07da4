/*
 * Handles Camera2 device lifecycle events for a Camera2Capturer on its camera thread. Opening
 * stores the device and starts building the capture session; closing, disconnection and errors
 * clear the capturer's device state and report to its listeners. Disconnection, and an error for a
 * camera disabled by policy, set needsReopen so MonitorListener can restart capture when the app
 * returns to the foreground.
 */
package com.netease.nrtc.video.capture.camera1;

import android.hardware.camera2.CameraDevice;

import com.netease.nrtc.video.capture.BaseVideoCapturer;
import com.netease.yunxin.base.trace.Trace;

class DeviceStateCallback extends CameraDevice.StateCallback {
    final Camera2Capturer capturer;

    DeviceStateCallback(Camera2Capturer capturer) {
        this.capturer = capturer;
    }

    @Override
    public void onOpened(CameraDevice camera) {
        this.capturer.checkCameraThread();
        Trace.i("Camera2Capturer", "Camera2 onOpened");
        if (camera != null) {
            this.capturer.cameraDevice = camera;
            // The session is only requested here and configured later in SessionStateCallback, so
            // cameraOpened and onCaptureReady come before the session is running.
            this.capturer.createCaptureSession();
            this.capturer.cameraOpened.set(true);
            if (this.capturer.listener != null) {
                this.capturer.listener.onCaptureReady();
            }
            if (this.capturer.eventListener != null) {
                this.capturer.eventListener.onCameraOpening(this.capturer.cameraId);
            }
        }
    }

    @Override
    public void onClosed(CameraDevice camera) {
        this.capturer.checkCameraThread();
        Trace.i("Camera2Capturer", "Camera2 onClosed");
        this.capturer.cameraOpened.set(false);
        if (this.capturer.eventListener != null) {
            this.capturer.eventListener.onCameraClosed();
        }
        super.onClosed(camera);
    }

    @Override
    public void onDisconnected(CameraDevice camera) {
        this.capturer.checkCameraThread();
        Trace.i("Camera2Capturer", "Camera2 onDisconnected");
        if (this.capturer.eventListener != null) {
            this.capturer.eventListener.onCameraClosed();
        }
        if (camera != null) {
            // Only the device is closed here; the capturer's session and surfaces are left for a
            // later stopCaptureInternal or restart.
            camera.close();
            this.capturer.cameraDevice = null;
        }
        this.capturer.cameraOpened.set(false);
        this.capturer.needsReopen.set(true);
    }

    @Override
    public void onError(CameraDevice camera, int error) {
        this.capturer.checkCameraThread();
        Trace.e("Camera2Capturer", describeError(error));
        if (camera != null) {
            camera.close();
            this.capturer.cameraDevice = null;
            if (this.capturer.eventListener != null) {
                this.capturer.eventListener.onCameraError(describeError(error));
            }
            if (this.capturer.listener != null && this.capturer.active.get()) {
                this.capturer.listener.onCaptureError(BaseVideoCapturer.CaptureError.ERROR, describeError(error));
            }
        }
    }

    /**
     * Maps the error code to a message; for ERROR_CAMERA_DISABLED it also sets needsReopen, and
     * since onError calls it up to three times the flag is simply set again each time.
     */
    private String describeError(int error) {
        switch (error) {
            case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE /*1*/:
                return "Camera device is in use already.";
            case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE /*2*/:
                return "Camera device could not be opened because there are too many other open camera devices.";
            case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED /*3*/:
                this.capturer.needsReopen.set(true);
                return "Camera device could not be opened due to a device policy.";
            case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE /*4*/:
                return "Camera device has encountered a fatal error.";
            case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE /*5*/:
                return "Camera service has encountered a fatal error.";
            default:
                return "Unknown camera error: " + error;
        }
    }
}

/*
 * Exposes a CameraVideoCapturer through the AVChatCameraCapturer API by forwarding each zoom,
 * camera-switch, flash, focus and metering call to the wrapped capturer and returning its results
 * unchanged.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.sdk.avchat.video.AVChatCameraCapturer;
import com.netease.nrtc.sdk.video.CameraVideoCapturer;
import com.netease.nrtc.sdk.video.IVideoCapturer;

public class CameraCapturerAdapter extends AVChatCameraCapturer {

    private final CameraVideoCapturer cameraCapturer;

    public CameraCapturerAdapter(CameraVideoCapturer cameraCapturer) {
        this.cameraCapturer = cameraCapturer;
    }

    @Override
    public IVideoCapturer asVideoCapturer() {
        // The wrapped capturer itself is returned, so callers work on the same instance this
        // adapter forwards to.
        return cameraCapturer;
    }

    @Override
    public int getCurrentZoom() {
        return cameraCapturer.getCurrentZoom();
    }

    @Override
    public int getMaxZoom() {
        return cameraCapturer.getMaxZoom();
    }


    @Override
    public void setZoom(int value) {
        // The value goes through unchanged; any range limit up to getMaxZoom is left to the
        // wrapped capturer.
        cameraCapturer.setZoom(value);
    }

    @Override
    public int switchCamera() {
        return cameraCapturer.switchCamera();
    }

    @Override
    public int setFlash(boolean ison) {
        return cameraCapturer.setFlash(ison);
    }

    @Override
    public void setFocusAreas(float x, float y) {
        // Coordinates are passed through without range checks or conversion.
        cameraCapturer.setFocusAreas(x, y);
    }

    @Override
    public void setMeteringAreas(float x, float y) {
        cameraCapturer.setMeteringAreas(x, y);
    }
}

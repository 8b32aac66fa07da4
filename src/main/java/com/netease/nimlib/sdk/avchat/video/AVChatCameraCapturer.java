/*
 * Declares the camera controls a camera capturer must provide (zoom, metering and focus points,
 * flash, switching) and adds a static check for more than one device camera.
 */
package com.netease.nimlib.sdk.avchat.video;

import android.hardware.Camera;

public abstract class AVChatCameraCapturer implements AVChatVideoCapturer {
    public abstract int getMaxZoom();
    public abstract int getCurrentZoom();
    public abstract void setZoom(int newLevel);

    public abstract void setMeteringAreas(float x, float y);

    public abstract void setFocusAreas(float x, float y);

    public abstract int setFlash(boolean flashOpen);

    public abstract int switchCamera();

    /**
     * @return true if cameras > 1
     */
    public static boolean hasMultipleCameras() {
        // A device with exactly one camera makes this return false.
        int numberOfCameras = Camera.getNumberOfCameras();
        return numberOfCameras > 1;
    }
}

/*
 * Declares the camera controls that a camera capturer adds on top of the IVideoCapturer lifecycle:
 * zoom, flash, focus and metering points, camera switching and the current configuration.
 */
package com.netease.nrtc.sdk.video;

public abstract class CameraVideoCapturer extends IVideoCapturer {

    public abstract int getCurrentZoom();
    public abstract int getMaxZoom();
    public abstract void setZoom(int zoom);
    public abstract int setFlash(boolean on);
    public abstract void setFocusAreas(float x, float y);
    public abstract void setMeteringAreas(float x, float y);
    public abstract int switchCamera();
    public abstract Object getCurrentConfig();
    public abstract boolean hasMultipleCameras();

}

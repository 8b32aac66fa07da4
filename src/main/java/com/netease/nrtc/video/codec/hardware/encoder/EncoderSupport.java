package com.netease.nrtc.video.codec.hardware.encoder;

import android.hardware.Camera;

/**
 * What this device offers the video sender to capture with.
 */
public final class EncoderSupport {
    private EncoderSupport() {
    }

    /**
     * The number of video capture devices (cameras); 0 when there is none.
     */
    public static int getSupport() {
        // Counted through the Camera API of android.hardware.
        return Camera.getNumberOfCameras();
    }
}

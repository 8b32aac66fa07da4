package com.netease.nrtc.video.codec.hardware.encoder;

import com.netease.nrtc.video.codec.VideoHardwareEncoderHelper;

/**
 * Whether this device can encode video in hardware.
 */
public final class EncoderSupport {
    private EncoderSupport() {
    }

    /**
     * 1 when a hardware H.264 encoder is there and allowed, else 0.
     */
    public static int getSupport() {
        return VideoHardwareEncoderHelper.isHwH264Enabled() ? 1 : 0;
    }
}

package com.netease.nrtc.video.coding;

/**
 * The two-bit rotation code of a video packet: 0, 1, 2, 3 for 0, 90, 180 and 270 degrees.
 */
class RotationConverter {
    static int decodeRotation(byte code) {
        // Only the low two bits count. Example: 0x07 decodes to 3 * 90 = 270.
        return (code & 0x03) * 90;
    }

    static byte encodeRotation(int degrees) {
        // Negative and large angles wrap first, and the division rounds down. Examples: -90 gives
        // 3, and 45 gives 0.
        return (byte) ((((degrees % 360) + 360) % 360) / 90);
    }
}

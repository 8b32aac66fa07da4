/*
 * Describes one capture mode: frame size, fps range in thousandths and the source type string,
 * from which the pixel format follows. A type of "Camera2" gives YUV_420_888 and any other type
 * gives NV21, and the frame size in bytes is computed on first request and then cached.
 */
package com.netease.nrtc.video.capture.camera1;

import android.graphics.ImageFormat;

public class CaptureFormat {

    public final int width;
    public final int height;
    public final FpsRange fpsRange;
    public final String type;
    public final int imageFormat;
    private int frameSize = 0;

    /**
     * type must not be null, since equals is called on it.
     */
    public CaptureFormat(String type, int width, int height, int min, int max) {
        this.width = width;
        this.height = height;
        this.fpsRange = new FpsRange(min, max);
        this.type = type;
        this.imageFormat = type.equals("Camera2") ? ImageFormat.YUV_420_888 : ImageFormat.NV21;
    }

    public CaptureFormat(String type, int width, int height, FpsRange fpsRange) {
        this.width = width;
        this.height = height;
        this.fpsRange = fpsRange;
        this.type = type;
        this.imageFormat = type.equals("Camera2") ? ImageFormat.YUV_420_888 : ImageFormat.NV21;
    }

    private static int calculateFrameSize(int width, int height, int imageFormat) {
        if (imageFormat != ImageFormat.NV21 && imageFormat != ImageFormat.YUV_420_888) {
            throw new UnsupportedOperationException("only support NV21 and YUV_420_888,cannot calculate current format size");
        }
        // Both accepted formats report 12 bits per pixel, so 640x480 gives 640*480*12/8 = 460800
        // bytes.
        return width * height * ImageFormat.getBitsPerPixel(imageFormat) / 8;
    }

    public int getFrameSize() {
        // Zero means not yet computed, so a 0x0 format recomputes its zero size on every call.
        if (this.frameSize == 0) {
            this.frameSize = calculateFrameSize(this.width, this.height, this.imageFormat);
        }
        return this.frameSize;
    }

    public int getImageFormat() {
        return this.imageFormat;
    }

    public boolean equals(Object o) {
        if (!(o instanceof CaptureFormat)) {
            return false;
        }
        CaptureFormat captureFormat = (CaptureFormat) o;
        // type takes part in equality, so the same size and rate from Camera1 and Camera2 are
        // different formats; hashCode leaves type out, which still gives equal objects equal
        // hashes.
        return this.width == captureFormat.width && this.height == captureFormat.height && this.fpsRange.equals(captureFormat.fpsRange) && this.type.equals(captureFormat.type);
    }

    public int hashCode() {
        return ((this.width * 65497) + this.height) * 251 + 1 + this.fpsRange.hashCode();
    }

    public String toString() {
        return this.width + "x" + this.height + "@" + this.fpsRange + "#" + this.type;
    }

    /**
     * min and max hold the minimum and maximum fps scaled by 1000, so toString prints
     * [15.0:30.0] for 15000 and 30000.
     */
    public static class FpsRange {
        public int min;
        public int max;

        public FpsRange(int min, int max) {
            this.min = min;
            this.max = max;
        }

        public boolean equals(Object o) {
            if (!(o instanceof FpsRange)) {
                return false;
            }
            FpsRange fpsRange = (FpsRange) o;
            return this.min == fpsRange.min && this.max == fpsRange.max;
        }

        public int hashCode() {
            return (this.min * 65537) + 1 + this.max;
        }

        public String toString() {
            return "[" +
                    this.min / 1000.0f +
                    ":" +
                    this.max / 1000.0f +
                    "]";
        }
    }
}

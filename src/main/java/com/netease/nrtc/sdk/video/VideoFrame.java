package com.netease.nrtc.sdk.video;

import android.graphics.Matrix;

import com.netease.nrtc.video.frame.JavaI420Buffer;
import com.netease.nrtc.video.frame.JavaNV21Buffer;

import java.nio.ByteBuffer;

/**
 * A raw video frame: a reference-counted pixel buffer, its clockwise rotation and a timestamp in
 * ms. Formats are the ImageFormat values (I420 = 1, NV21 = 13, texture = 16).
 */
public class VideoFrame {

    /**
     * Pixel data of a frame. Every buffer returned by a conversion holds one reference that its
     * receiver releases.
     */
    public interface Buffer {
        int getWidth();

        int getHeight();

        int getFormat();

        I420Buffer toI420();

        Buffer toFormat(int format);

        void retain();

        void release();

        Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight);

        Buffer rotate(int angle);

        Buffer mirror(boolean horizontal, boolean vertical);

        void toBytes(byte[] data);
    }

    /**
     * Three planes in memory, with chroma at half resolution.
     */
    public interface I420Buffer extends Buffer {
        ByteBuffer getDataY();

        ByteBuffer getDataU();

        ByteBuffer getDataV();

        int getStrideY();

        int getStrideU();

        int getStrideV();
    }

    /**
     * A GL texture with the matrix that maps frame coordinates to texture coordinates.
     */
    public interface TextureBuffer extends Buffer {
        enum Type {
            OES, RGB
        }

        Type getType();

        int getTextureId();

        Matrix getTransformMatrix();
    }

    /**
     * The frame keeps no count of its own; retain and release pass straight to the buffer.
     */
    private final Buffer buffer;
    private final int rotation;
    private final long timestampMs;

    /**
     * The constructor does not retain: the caller's reference is the one the frame's release
     * drops.
     */
    public VideoFrame(Buffer buffer, int rotation, long timestampMs) {
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampMs = timestampMs;
    }

    /**
     * A copy of packed I420 (format 1) or NV21 (13) bytes as a buffer.
     */
    public static Buffer asBuffer(byte[] data, int format, int width, int height) throws IllegalAccessException {
        // Only the packed formats are taken here. Texture (16) and any other value throw.
        switch (format) {
            case 1:
                return JavaI420Buffer.copyFromBytes(data, width, height);
            case 13:
                // data is cloned, so the caller may reuse its array as soon as this returns.
                return JavaNV21Buffer.wrap(data.clone(), width, height);
            default:
                throw new IllegalAccessException("unsupported format " + format);
        }
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimestampMs() {
        return timestampMs;
    }

    /**
     * A rotation of 90 or 270 swaps the sides: 640x480 at 90 gives 480x640. -90 % 180 is nonzero,
     * so -90 swaps too.
     */
    public int getRotatedWidth() {
        return rotation % 180 == 0 ? buffer.getWidth() : buffer.getHeight();
    }

    public int getRotatedHeight() {
        return rotation % 180 == 0 ? buffer.getHeight() : buffer.getWidth();
    }

    public void retain() {
        buffer.retain();
    }

    public void release() {
        buffer.release();
    }
}

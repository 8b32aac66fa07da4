/*
 * Carries a single video frame in one of two forms: a texture id with the caller's transform
 * matrix, or three YUV planes with their strides. The form is fixed at construction and recorded
 * in isYuvFrame, and both constructors reject rotations that are not multiples of 90.
 */
package com.netease.nrtc.video.codec;

import com.netease.nrtc.video.render.RenderCommon;
import com.netease.yunxin.base.annotation.Keep;

import java.nio.ByteBuffer;

// Frame created from native code: either a YUV frame given as three planes or a texture frame with a transform matrix.
@Keep
class WrappedNativeFrame {

    public final boolean isYuvFrame;
    public int textureId;
    public final float[] transformMatrix;
    private final int width;
    private final int height;
    private final ByteBuffer yPlane;
    private final int yStride;
    private final ByteBuffer uPlane;
    private final int uStride;
    private final ByteBuffer vPlane;
    private final int vStride;
    private int rotation;
    private long timestampNs;

    /**
     * Plane fields are set to null and strides to 0. Rotation is checked after those assignments,
     * so -90 or 270 pass while 45 throws before the matrix and texture id are stored.
     */
    @Keep
    WrappedNativeFrame(int width, int height, int rotation, long timestampNs, int textureId, float[] transformMatrix) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.timestampNs = timestampNs;

        this.yPlane = null;
        this.yStride = 0;
        this.uPlane = null;
        this.uStride = 0;
        this.vPlane = null;
        this.vStride = 0;
        this.isYuvFrame = false;

        if (rotation % 90 != 0) {
            throw new IllegalArgumentException("Rotation degree not multiple of 90: " + rotation);
        }
        this.transformMatrix = transformMatrix;
        this.textureId = textureId;
    }

    /**
     * The caller supplies no matrix here; the frame always gets RenderCommon.verticalFlipMatrix(),
     * and textureId keeps its default of 0.
     */
    @Keep
    WrappedNativeFrame(int width, int height, int rotation, long timestampNs, ByteBuffer yPlane, int yStride, ByteBuffer uPlane, int uStride, ByteBuffer vPlane, int vStride) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
        this.yPlane = yPlane;
        this.yStride = yStride;
        this.uPlane = uPlane;
        this.uStride = uStride;
        this.vPlane = vPlane;
        this.vStride = vStride;
        this.isYuvFrame = true;
        // Same rule as the texture constructor: 180 passes and 100 throws
        // IllegalArgumentException.
        if (rotation % 90 != 0) {
            throw new IllegalArgumentException("Rotation degree not multiple of 90: " + rotation);
        } else {
            this.transformMatrix = RenderCommon.verticalFlipMatrix();
        }
    }
}

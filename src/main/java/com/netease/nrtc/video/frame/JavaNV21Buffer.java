/*
 * Holds an NV21 frame in one ByteBuffer with reference-counted release. Crop, scale and mirror
 * requests that change the frame first convert to an I420 copy, apply the I420 operation, release
 * the temporary and return the result. Rotation converts and rotates in one YuvHelper call.
 * Requests that change nothing return this buffer retained.
 */
package com.netease.nrtc.video.frame;

import com.netease.nrtc.engine.impl.JniCommon;
import com.netease.nrtc.engine.impl.RefCounter;
import com.netease.nrtc.sdk.common.YuvHelper;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.utility.video.VideoUtils;
import com.netease.yunxin.base.annotation.Keep;

import java.nio.ByteBuffer;

@Keep
public class JavaNV21Buffer implements VideoFrame.Buffer {
    private final ByteBuffer data;
    private final int width;
    private final int height;
    private final RefCounter refCounter;

    private JavaNV21Buffer(ByteBuffer data, int width, int height, Runnable releaseCallback) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.refCounter = new RefCounter(releaseCallback);
    }

    private static void freeNative(ByteBuffer buffer) {
        JniCommon.freeNativeByteBuffer(buffer);
    }

    @Keep
    public static JavaNV21Buffer wrap(ByteBuffer buffer, int width, int height, Runnable releaseCallback) {
        return new JavaNV21Buffer(buffer, width, height, releaseCallback);
    }

    @Keep
    public static JavaNV21Buffer wrap(byte[] data, int width, int height) {
        // Copies exactly the NV21 size for width and height into a new native block that is freed
        // on release; a shorter data array makes put throw.
        int bufferSize = VideoUtils.calcBufferSize(13, width, height);
        ByteBuffer buffer = JniCommon.allocateNativeByteBuffer(bufferSize);
        buffer.rewind();
        buffer.put(data, 0, bufferSize);
        return new JavaNV21Buffer(buffer, width, height, () -> {
            freeNative(buffer);
        });
    }

    /**
     * Converts the whole NV21 frame into a new I420 buffer of the output size, cropping and
     * scaling in the same YuvHelper call.
     */
    private VideoFrame.Buffer convertCropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        JavaI420Buffer i420Buffer = JavaI420Buffer.allocate(scaleWidth, scaleHeight);
        YuvHelper.NV21ToI420WithCropAndScale(cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight, data, width, height,
                i420Buffer.getDataY(), i420Buffer.getStrideY(),
                i420Buffer.getDataU(), i420Buffer.getStrideU(),
                i420Buffer.getDataV(), i420Buffer.getStrideV());
        return i420Buffer;
    }

    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        // toI420 returns a new reference, and a pure crop of it retains it again, so the
        // temporary's own reference is dropped here either way.
        VideoFrame.Buffer buffer = this.toI420();
        VideoFrame.Buffer cropAndSliceBuffer = buffer.cropAndScale(cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
        buffer.release();
        return cropAndSliceBuffer;
    }

    @Override
    public int getFormat() {
        return 13;
    }

    @Override
    public int getHeight() {
        return this.height;
    }

    @Override
    public int getWidth() {
        return this.width;
    }

    @Override
    public VideoFrame.Buffer mirror(boolean bHor, boolean bVer) {
        if (!bHor && !bVer) {
            this.retain();
            return this;
        } else {
            VideoFrame.Buffer buffer = this.toI420();
            VideoFrame.Buffer cropAndSliceBuffer = buffer.mirror(bHor, bVer);
            buffer.release();
            return cropAndSliceBuffer;
        }
    }

    @Override
    public void release() {
        this.refCounter.release();
    }

    @Override
    public void retain() {
        this.refCounter.retain();
    }

    @Override
    public VideoFrame.Buffer rotate(int angle) {
        // Angle 0 returns this buffer retained; other angles are normalised as in
        // JavaI420Buffer.rotateBuffer (-90 becomes 270), with width and height swapped for 90 and
        // 270.
        if (angle != 0) {
            int newWidth = this.getWidth();
            int newHeight = this.getHeight();

            if (angle < 0) {
                angle = angle % 360 + 360;
            }
            int normalizedAngle = angle % 360;
            if (90 == normalizedAngle || 270 == normalizedAngle) {
                newWidth = this.getHeight();
                newHeight = this.getWidth();
            }

            JavaI420Buffer i420Buffer = JavaI420Buffer.allocate(newWidth, newHeight);
            // Conversion and rotation happen in one call, which reads the whole buffer capacity as
            // NV21 (format 13).
            YuvHelper.ConverToI420(this.data, this.data.capacity(), i420Buffer.getDataY(), i420Buffer.getStrideY(), i420Buffer.getDataU(), i420Buffer.getStrideU(), i420Buffer.getDataV(), i420Buffer.getStrideV(), 0, 0, this.width, this.height, this.width, this.height, angle, 13);
            return i420Buffer;
        } else {
            this.retain();
            return this;
        }
    }

    @Override
    public void toBytes(byte[] datas) {
        int bufferSize = VideoUtils.calcBufferSize(13, width, height);
        if (datas != null && datas.length >= bufferSize) {
            // rewind is needed because get advances the position; a null or too-small array is
            // left untouched.
            this.data.rewind();
            this.data.get(datas, 0, bufferSize);
        }
    }

    @Override
    public VideoFrame.Buffer toFormat(int format) {
        if (getFormat() == format) {
            retain();
            return this;
        }

        if (format == 1) {
            // An I420 request is a full-frame conversion, with no crop and the same size.
            return this.convertCropAndScale(0, 0, this.width, this.height, this.width, this.height);
        }
        throw new IllegalArgumentException("toFormat unsupported format:" + getFormat() + " -> " + format);
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        // The cast holds because format 1 always reaches convertCropAndScale, which returns a
        // JavaI420Buffer.
        return (VideoFrame.I420Buffer) toFormat(1);
    }
}

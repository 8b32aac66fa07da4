/*
 * Exposes a YUV image owned by native code to Java as an I420 buffer, with its lifetime tied to a
 * native reference count through JniCommon. Native code constructs it, and the constructor takes
 * one reference on the handle. retain and release add and drop references, and toI420 and a
 * same-format toFormat return this after retaining. Geometry and other format conversions are
 * delegated to JavaI420Buffer helpers, and toBytes packs the planes into one contiguous array.
 */
package com.netease.nrtc.video.frame;

import com.netease.nrtc.engine.impl.JniCommon;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.nio.ByteBuffer;

@Keep
class WrappedNativeI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final int strideY;
    private final ByteBuffer dataU;
    private final int strideU;
    private final ByteBuffer dataV;
    private final int strideV;
    private final long nativeBuffer;

    @CalledByNative
    @Keep
    WrappedNativeI420Buffer(
            int width,
            int height,
            ByteBuffer dataY,
            int strideY,
            ByteBuffer dataU,
            int strideU,
            ByteBuffer dataV,
            int strideV,
            long nativeBuffer) {
        this.width = width;
        this.height = height;
        this.dataY = dataY;
        this.strideY = strideY;
        this.dataU = dataU;
        this.strideU = strideU;
        this.dataV = dataV;
        this.strideV = strideV;
        this.nativeBuffer = nativeBuffer;
        // The wrapper holds a reference of its own, so the native buffer stays valid until the
        // matching release.
        this.retain();
    }

    @Override
    public VideoFrame.Buffer cropAndScale(
            int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        return JavaI420Buffer.cropAndScaleBuffer(
                this, cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
    }

    @Override
    public ByteBuffer getDataU() {
        // slice gives each caller a view with its own position and limit, so reading it does not
        // move the stored plane buffer.
        return dataU.slice();
    }

    @Override
    public ByteBuffer getDataV() {
        return dataV.slice();
    }

    @Override
    public ByteBuffer getDataY() {
        return dataY.slice();
    }

    @Override
    public int getFormat() {
        return 1;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getStrideU() {
        return strideU;
    }

    @Override
    public int getStrideV() {
        return strideV;
    }

    @Override
    public int getStrideY() {
        return strideY;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public VideoFrame.Buffer mirror(boolean horizontal, boolean vertical) {
        return JavaI420Buffer.mirrorBuffer(this, horizontal, vertical);
    }

    @Override
    public void release() {
        JniCommon.ReleaseRef(nativeBuffer);
    }

    @Override
    public void retain() {
        JniCommon.AddRef(nativeBuffer);
    }

    @Override
    public VideoFrame.Buffer rotate(int rotation) {
        return JavaI420Buffer.rotateBuffer(this, rotation);
    }

    @Override
    public void toBytes(byte[] bytes) {
        // Chroma planes are subsampled by two in each direction.
        int chromaHeight = (height + 1) / 2;
        // Rounding up keeps the last odd row or column; a 5x3 image has 3x2 chroma planes, so
        // uvSize is 6.
        int chromaWidth = (width + 1) / 2;
        int uvSize = chromaWidth * chromaHeight;

        int offset = 0;
        // The packed layout needs the full Y plane plus both chroma planes, 15 + 2 * 6 = 27 bytes
        // for a 5x3 image; a null or shorter array makes the method return without writing
        // anything.
        int nLen = width * height + uvSize * 2;
        if (bytes == null || bytes.length < nLen) {
            return;
        }

        // Y plane data.
        nLen = width * height;
        // Planes go into the array in Y, U, V order, at offsets 0, width * height and width *
        // height + uvSize.
        JavaI420Buffer.copyPlane(getDataY(), strideY, bytes, offset, width, height);
        offset +=nLen;
        getDataY().rewind();

        // U plane data.
        nLen = uvSize;
        JavaI420Buffer.copyPlane(getDataU(), strideU, bytes, offset, chromaWidth, chromaHeight);
        offset +=nLen;
        getDataU().rewind();

        // V plane data.
        JavaI420Buffer.copyPlane(getDataV(), strideV, bytes, offset, chromaWidth, chromaHeight);
        getDataV().rewind();
    }

    @Override
    public VideoFrame.Buffer toFormat(int format) {
        if (getFormat() == format) {
            // Returning this for the same format still adds a reference, so callers can release
            // every result the same way.
            this.retain();
            return this;
        } else if (format == 13) {
            return JavaI420Buffer.convertToNv21(this);
        } else {
            throw new IllegalArgumentException("toFormat unsupported format:" + format);
        }
    }

    @Override
    @Keep
    public VideoFrame.I420Buffer toI420() {
        // The buffer is already I420, but a reference is still added to match the release the
        // caller performs on the result.
        this.retain();
        return this;
    }
}

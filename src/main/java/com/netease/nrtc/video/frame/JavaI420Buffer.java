/*
 * Holds an I420 frame as three direct ByteBuffer planes: a full-size Y plane, and U and V planes
 * of half width and height rounded up, each with its own stride. A RefCounter's callback frees the
 * memory behind the planes. Factories either carve one native block into three slices (allocate,
 * copyFromBytes), carve a caller's block (convert), or adopt caller planes after a capacity check
 * (wrap). Every transform hands back one reference for the caller to release: the same buffer
 * after retain when nothing changes, a view that retains its source, or a newly allocated buffer
 * filled by YuvHelper.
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
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final int strideY;
    private final int strideU;
    private final int strideV;
    /**
     * Given the release callback at construction, so freeing the planes is tied to retain and
     * release.
     */
    private final RefCounter refCounter;

    private JavaI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU, int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.dataY = dataY;
        this.dataU = dataU;
        this.dataV = dataV;
        this.strideY = strideY;
        this.strideU = strideU;
        this.strideV = strideV;
        this.refCounter = new RefCounter(releaseCallback);
    }

    private static void freeNative(ByteBuffer buffer) {
        JniCommon.freeNativeByteBuffer(buffer);
    }

    private static void releaseNative(ByteBuffer buffer) {
        JniCommon.freeNativeByteBuffer(buffer);
    }

    /**
     * Copies h rows of w bytes from a strided plane into dst, packed with no padding and starting
     * at offset; with stride 704 and w 640, the 64 padding bytes per source row are skipped.
     * Positions are absolute, so src must start at the plane's first byte.
     */
    static void copyPlane(ByteBuffer src, int stride, byte[] dst, int offset, int w, int h) {
        for (int row = 0; row < h; row++) {
            src.position(row * stride);
            src.get(dst, offset + row * w, w);
        }
    }

    static VideoFrame.Buffer convertToNv21(VideoFrame.I420Buffer buffer) {
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        // Format 13 is the NV21 code, so the native block is sized for an NV21 frame of this width
        // and height.
        int bufferSize = VideoUtils.calcBufferSize(13, width, height);
        ByteBuffer nv21 = JniCommon.allocateNativeByteBuffer(bufferSize);
        int nResult = YuvHelper.I420ToNV21(buffer.getDataY(), buffer.getStrideY(), buffer.getDataU(), buffer.getStrideU(), buffer.getDataV(), buffer.getStrideV(), nv21, buffer.getWidth(), buffer.getHeight());
        // A nonzero result means conversion failed, so the new block is freed and the input is
        // returned with an extra reference; the caller still gets a buffer to release, just in
        // I420 form.
        if (nResult != 0) {
            JniCommon.freeNativeByteBuffer(nv21);
            buffer.retain();
            return buffer;
        } else {
            try {
                // The NV21 wrapper frees the native block when its last reference is released.
                return JavaNV21Buffer.wrap(nv21, width, height, () -> {
                    releaseNative(nv21);
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            buffer.retain();
            return buffer;
        }
    }

    /**
     * Rotation 0 returns the input retained; other angles allocate a new buffer, swapping width
     * and height for 90 and 270.
     */
    public static VideoFrame.Buffer rotateBuffer(VideoFrame.I420Buffer buffer, int rotation) {
        if (rotation == 0) {
            buffer.retain();
            return buffer;
        } else {
            int newWidth = buffer.getWidth();
            int newHeight = buffer.getHeight();

            // Negative angles are brought into range first: -90 gives -90 + 360 = 270, and the
            // modulo below maps 450 to 90.
            if (rotation < 0) {
                rotation = rotation % 360 + 360;
            }
            int normalizedRotation = rotation % 360;
            if (90 == normalizedRotation || 270 == normalizedRotation) {
                newWidth = buffer.getHeight();
                newHeight = buffer.getWidth();
            }

            JavaI420Buffer rotatedBuffer = allocate(newWidth, newHeight);
            YuvHelper.I420Rotate(buffer.getDataY(), buffer.getStrideY(), buffer.getDataU(), buffer.getStrideU(), buffer.getDataV(), buffer.getStrideV(), rotatedBuffer.getDataY(), rotatedBuffer.getStrideY(), rotatedBuffer.getDataU(), rotatedBuffer.getStrideU(), rotatedBuffer.getDataV(), rotatedBuffer.getStrideV(), buffer.getWidth(), buffer.getHeight(), normalizedRotation);
            return rotatedBuffer;
        }
    }

    public static VideoFrame.Buffer cropAndScaleBuffer(VideoFrame.I420Buffer buffer, int crop_x, int crop_y, int crop_width, int crop_height, int scale_width, int scale_height) {
        // Any difference from the full frame at native size, whether offset, crop size or output
        // size, takes the transforming path; otherwise the input comes back retained.
        if (crop_x != 0 || crop_y != 0 || buffer.getWidth() != crop_width || buffer.getHeight() != crop_height || crop_width != scale_width || crop_height != scale_height) {
            crop_x = Math.max(crop_x, 0);
            crop_y = Math.max(crop_y, 0);
            int end_x = crop_x;
            int end_y = crop_y;
            ByteBuffer dataY;
            ByteBuffer dataU;
            ByteBuffer dataV;
            ByteBuffer dataVS;
            // A pure crop needs no copy: each plane is positioned at the crop origin and sliced,
            // with chroma offsets halved, so origin (10, 6) gives a chroma offset of 5 + stride *
            // 3. The getData calls return fresh slices, so moving their positions leaves the
            // source's stored planes untouched.
            if (crop_width == scale_width && crop_height == scale_height) {
                dataY = buffer.getDataY();
                dataU = buffer.getDataU();
                dataV = buffer.getDataV();
                dataY.position(end_x + buffer.getStrideY() * end_y);
                end_x /= 2;
                end_y /= 2;
                dataU.position(end_x + buffer.getStrideU() * end_y);
                dataV.position(end_x + buffer.getStrideV() * end_y);
                // The view shares the source memory, so the source is retained here and released
                // through the view's callback.
                buffer.retain();
                dataVS = dataY.slice();
                ByteBuffer dataUS = dataU.slice();
                dataV = dataV.slice();
                return wrap(scale_width, scale_height, dataVS, buffer.getStrideY(), dataUS, buffer.getStrideU(), dataV, buffer.getStrideV(), buffer::release);
            } else {
                // A crop with scaling copies into a new buffer of the output size.
                JavaI420Buffer scaledBuffer = allocate(scale_width, scale_height);
                dataY = scaledBuffer.getDataY();
                dataU = scaledBuffer.getDataU();
                dataV = scaledBuffer.getDataV();
                YuvHelper.I420CropAndScale(buffer.getDataY(), buffer.getStrideY(), buffer.getDataU(), buffer.getStrideU(), buffer.getDataV(), buffer.getStrideV(), crop_x, crop_y, crop_width, crop_height, dataY, scaledBuffer.getStrideY(), dataU, scaledBuffer.getStrideU(), dataV, scaledBuffer.getStrideV(), scale_width, scale_height);
                return scaledBuffer;
            }
        } else {
            buffer.retain();
            return buffer;
        }
    }

    public static VideoFrame.Buffer mirrorBuffer(VideoFrame.I420Buffer buffer, boolean bHor, boolean bVer) {
        // No flip returns the input retained; flipping both ways equals a half turn and is done as
        // a rotation, where -180 normalises to 180.
        if (!bVer && !bHor) {
            buffer.retain();
            return buffer;
        } else if (bVer && bHor) {
            return buffer.rotate(-180);
        } else {
            JavaI420Buffer scaledBuffer = allocate(buffer.getWidth(), buffer.getHeight());
            int width = 0;
            int height = 0;
            // YuvHelper.I420Mirror is given the height negated for a horizontal flip and unchanged
            // for a vertical one.
            if (bHor) {
                width = buffer.getWidth();
                height = -buffer.getHeight();
            } else if (bVer) {
                width = buffer.getWidth();
                height = buffer.getHeight();
            }
            YuvHelper.I420Mirror(buffer.getDataY(), buffer.getStrideY(), buffer.getDataU(), buffer.getStrideU(), buffer.getDataV(), buffer.getStrideV(), scaledBuffer.getDataY(), scaledBuffer.getStrideY(), scaledBuffer.getDataU(), scaledBuffer.getStrideU(), scaledBuffer.getDataV(), scaledBuffer.getStrideV(), width, height);
            return scaledBuffer;
        }
    }

    /**
     * Expects packed I420 bytes with no padding, Y then U then V; for example, 640x480 puts U at
     * 307200 and V at 384000. A data array shorter than that makes a put throw.
     */
    public static VideoFrame.Buffer copyFromBytes(byte[] data, int width, int height) {
        byte[] tmpVal = data;
        int chromaHeight = (height + 1) / 2;
        int chromaWidth = (width + 1) / 2;
        int yPos = 0;
        int uPos = yPos + width * height;
        int vPos = uPos + chromaWidth * chromaHeight;
        JavaI420Buffer buffer = allocate(width, height);
        buffer.dataY.put(tmpVal, 0, buffer.dataY.remaining());
        // Each put fills its plane to the end, and flip then sets the limit to the copied size and
        // the position to 0.
        buffer.dataY.flip();
        buffer.dataU.put(tmpVal, uPos, buffer.dataU.remaining());
        buffer.dataU.flip();
        buffer.dataV.put(tmpVal, vPos, buffer.dataV.remaining());
        buffer.dataV.flip();
        return buffer;
    }

    public static JavaI420Buffer allocate(int width, int height) {
        // Odd sizes round chroma up, so 641x481 gets 321x241 chroma planes.
        int chromaHeight = (height + 1) / 2;
        int chromaWidth = (width + 1) / 2;
        int yPos = 0;
        int uPos = yPos + width * height;
        int vPos = uPos + chromaWidth * chromaHeight;
        // One native block holds all three planes, and the release callback frees the whole block,
        // so the slices below share one lifetime. Strides equal the plane widths.
        ByteBuffer buffer = JniCommon.allocateNativeByteBuffer(width * height + 2 * (chromaWidth * chromaHeight));
        buffer.position(yPos);
        buffer.limit(uPos);
        ByteBuffer dataY = buffer.slice();

        buffer.position(uPos);
        buffer.limit(vPos);
        ByteBuffer dataU = buffer.slice();

        buffer.position(vPos);
        buffer.limit(vPos + chromaWidth * chromaHeight);
        ByteBuffer dataV = buffer.slice();

        return new JavaI420Buffer(width, height, dataY, width, dataU, chromaWidth, dataV, chromaWidth, () -> {
            freeNative(buffer);
        });
    }

    /**
     * Planes are sliced from their current positions and checked against width, height and stride
     * before being adopted; null or non-direct planes throw.
     */
    public static JavaI420Buffer wrap(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU, int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        if (dataY != null && dataU != null && dataV != null) {
            if (dataY.isDirect() && dataU.isDirect() && dataV.isDirect()) {
                dataY = dataY.slice();
                dataU = dataU.slice();
                dataV = dataV.slice();
                int chromaWidth = (width + 1) / 2;
                int chromaHeight = (height + 1) / 2;
                validateCapacity(dataY, width, height, strideY);
                validateCapacity(dataU, chromaWidth, chromaHeight, strideU);
                validateCapacity(dataV, chromaWidth, chromaHeight, strideV);
                return new JavaI420Buffer(width, height, dataY, strideY, dataU, strideU, dataV, strideV, releaseCallback);
            } else {
                throw new IllegalArgumentException("Data buffers must be direct byte buffers.");
            }
        } else {
            throw new IllegalArgumentException("Data buffers cannot be null.");
        }
    }

    private static void validateCapacity(ByteBuffer buffer, int width, int height, int stride) {
        // The last row needs only width bytes, not a full stride: stride 704, width 640 and height
        // 480 need 704 * 479 + 640 = 337856 bytes.
        int needCapacity = stride * (height - 1) + width;
        if (buffer.capacity() < needCapacity) {
            throw new IllegalArgumentException("Buffer must be at least " + needCapacity + " bytes, but was " + buffer.capacity());
        }
    }

    @Keep
    public static JavaI420Buffer convert(ByteBuffer byteBuffer, int width, int height, Runnable releaseCallback) {

        if (byteBuffer == null) {
            throw new IllegalArgumentException("ByteBuffer is null");
        }

        int nSize = VideoUtils.calcBufferSize(1, width, height);
        if (nSize > byteBuffer.capacity()) {
            throw new IllegalArgumentException("ByteBuffer capacity is " + byteBuffer + "may cause buffer overflow");
        }


        int chromaHeight = (height + 1) / 2;
        int chromaWidth = (width + 1) / 2;
        int yPos = 0;
        int uPos = yPos + width * height;
        int vPos = uPos + chromaWidth * chromaHeight;
        byteBuffer.position(yPos);
        byteBuffer.limit(uPos);
        ByteBuffer dataY = byteBuffer.slice();

        byteBuffer.position(uPos);
        byteBuffer.limit(vPos);
        ByteBuffer dataU = byteBuffer.slice();

        byteBuffer.position(vPos);
        byteBuffer.limit(vPos + chromaWidth * chromaHeight);
        ByteBuffer dataV = byteBuffer.slice();
        return new JavaI420Buffer(width, height, dataY, width, dataU, chromaWidth, dataV, chromaWidth, releaseCallback);
    }

    @Override
    public VideoFrame.Buffer cropAndScale(int x, int y, int width, int height, int scaleWidth, int scaleHeight) {
        return cropAndScaleBuffer(this, x, y, width, height, scaleWidth, scaleHeight);
    }

    @Override
    public ByteBuffer getDataU() {
        return this.dataU.slice();
    }

    @Override
    public ByteBuffer getDataV() {
        return this.dataV.slice();
    }

    @Override
    public ByteBuffer getDataY() {
        return this.dataY.slice();
    }

    @Override
    public int getFormat() {
        return 1;
    }

    @Override
    public int getHeight() {
        return this.height;
    }

    @Override
    public int getStrideU() {
        return this.strideU;
    }

    @Override
    public int getStrideV() {
        return this.strideV;
    }

    @Override
    public int getStrideY() {
        return this.strideY;
    }

    @Override
    public int getWidth() {
        return this.width;
    }

    @Override
    public VideoFrame.Buffer mirror(boolean bHor, boolean bVer) {
        return mirrorBuffer(this, bHor, bVer);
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
        return rotateBuffer(this, angle);
    }

    @Override
    public void toBytes(byte[] data) {
        int chromaHeight = (this.height + 1) / 2;
        int chromaWidth = (this.width + 1) / 2;
        int yPos = 0;
        int uPos = yPos + this.width * this.height;
        int vPos = uPos + chromaWidth * chromaHeight;
        int bufferSize = width * height + 2 * (chromaWidth * chromaHeight);
        if (data != null && data.length >= bufferSize) {
            copyPlane(this.getDataY(), this.strideY, data, yPos, this.width, this.height);
            this.getDataY().rewind();

            copyPlane(this.getDataU(), this.strideU, data, uPos, chromaWidth, chromaHeight);
            this.getDataU().rewind();

            copyPlane(this.getDataV(), this.strideV, data, vPos, chromaWidth, chromaHeight);
            this.getDataV().rewind();
        }
    }

    @Override
    public VideoFrame.Buffer toFormat(int format) {
        if (getFormat() == format) {
            retain();
            return this;
        }

        // 13 is the NV21 code; any format other than I420 or NV21 throws.
        if (format == 13) {
            return convertToNv21(this);
        }

        throw new IllegalArgumentException("toFormat unsupported format:" + format);
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }
}

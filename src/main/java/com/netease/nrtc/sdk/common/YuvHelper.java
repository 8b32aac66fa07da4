/*
 * Static helpers that convert, copy, crop, scale, mirror and rotate YUV and RGBA images held in
 * ByteBuffers; nearly every one forwards to a native method declared at the end of the class. The
 * Java side mainly derives strides and plane offsets. Several overloads take one packed
 * destination buffer, check its capacity, and slice it into Y and U/V planes (or one interleaved
 * chroma plane) before the native call. Each native-backed method returns the native int result
 * unchanged. NV21ToBitmap is the one path done entirely through Android's YuvImage JPEG encoder
 * and BitmapFactory decoder.
 */
package com.netease.nrtc.sdk.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.netease.yunxin.base.utils.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class YuvHelper {

    public static int Android420ToI420(ByteBuffer src_y, int src_stride_y, ByteBuffer src_u,
            int src_stride_u, ByteBuffer src_v,
            int src_stride_v, int src_pixel_stride_uv,
            ByteBuffer dst_y,
            ByteBuffer dst_u, ByteBuffer dst_v, int width, int height) {
        // The destination is tightly packed I420. The luma stride equals the width, and the chroma
        // stride is half the width rounded up, so width 641 gives a chroma stride of 321.
        int dst_stride_y = width;
        int i_temp_chromaWidth = (width + 1) / 2;
        int dst_stride_u = i_temp_chromaWidth;
        int dst_stride_v = i_temp_chromaWidth;
        // The source chroma pixel stride is forwarded along with the source strides; only the
        // destination strides are computed here, and no buffer capacity is checked.
        return nativeAndroid420ToI420(src_y, src_stride_y, src_u, src_stride_u, src_v, src_stride_v,
                src_pixel_stride_uv,
                dst_y, dst_stride_y,
                dst_u, dst_stride_u,
                dst_v, dst_stride_v,
                width, height);
    }

    /**
     * Thin wrapper: every stride and plane comes from the caller, and nothing is computed or
     * checked on the Java side.
     */
    public static int ConverNV12ToI420(ByteBuffer src_y, int src_stride_y, ByteBuffer src_uv,
            int src_stride_uv,
            ByteBuffer dst_y, int dst_stride_y, ByteBuffer dst_u, int dst_stride_u,
            ByteBuffer dst_v,
            int dst_stride_v, int width, int height) {
        return nativeNV12ToI420(src_y, src_stride_y, src_uv, src_stride_uv, dst_y, dst_stride_y, dst_u,
                dst_stride_u, dst_v, dst_stride_v, width, height);
    }

    /**
     * Crop rectangle, rotation and fourcc go to native code unchanged. Sizing the destination
     * planes is left entirely to the caller.
     */
    public static int ConverToI420(ByteBuffer src_frame, int src_size,
            ByteBuffer dst_y, int dst_stride_y,
            ByteBuffer dst_u, int dst_stride_u,
            ByteBuffer dst_v, int dst_stride_v,
            int crop_x, int crop_y,
            int src_width, int src_height,
            int crop_width, int crop_height,
            int rotation, int fourcc) {
        return nativeConvertToI420(src_frame, src_size,
                dst_y, dst_stride_y,
                dst_u, dst_stride_u,
                dst_v, dst_stride_v,
                crop_x, crop_y,
                src_width, src_height,
                crop_width, crop_height,
                rotation, fourcc);
    }

    public static int I420Copy(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
            ByteBuffer srcV, int srcStrideV, ByteBuffer dst,
            int width, int height) {
        // Chroma dimensions round up so odd sizes still cover the last column and row. For a 5x3
        // image the chroma plane is 3x2, so minSize = 15 + 3*2*2 = 27.
        int chromaHeight = (height + 1) / 2;
        int chromaWidth = (width + 1) / 2;
        int minSize = width * height + chromaWidth * chromaHeight * 2;
        // Only capacity is compared, not position or limit. A buffer that is too small raises
        // IllegalArgumentException before any native call.
        if (dst.capacity() < minSize)
            throw new IllegalArgumentException("Expected destination buffer capacity to be at least "
                    + minSize + " was " + dst.capacity());

        int startY = 0;
        // The planes are laid out back to back: Y at 0, U right after width*height bytes, and V
        // right after the U plane. For 5x3, U starts at 15 and V at 21.
        int startU = height * width;
        int startV = startU + chromaHeight * chromaWidth;
        ((Buffer) dst).position(startY);
        // slice() begins at the current position, so each view starts at its plane offset. A side
        // effect is that dst is left positioned at startV when the method returns.
        ByteBuffer dstY = dst.slice();
        ((Buffer) dst).position(startU);
        ByteBuffer dstU = dst.slice();
        ((Buffer) dst).position(startV);
        ByteBuffer dstV = dst.slice();

        // Destination strides are width for Y and chromaWidth for U and V, matching the packed
        // offsets computed above.
        return nativeI420Copy(srcY, srcStrideY, srcU, srcStrideU, srcV, srcStrideV, dstY, width, dstU,
                chromaWidth, dstV, chromaWidth, width, height);
    }

    /**
     * Crop rectangle and target size pass straight to native code; the caller supplies all strides
     * and planes.
     */
    public static int I420CropAndScale(ByteBuffer src_y, int src_stride_y, ByteBuffer src_u, int src_stride_u, ByteBuffer src_v, int src_stride_v,
                                     int cropx, int cropy, int cropw, int croph,
                                     ByteBuffer dst_y, int dst_stride_y, ByteBuffer dst_u, int dst_stride_u, ByteBuffer dst_v, int dst_stride_v,
                                     int scalew, int scaleh) {
        return nativeI420CropAndScale(src_y, src_stride_y, src_u, src_stride_u, src_v, src_stride_v,
                cropx, cropy, cropw, croph,
                dst_y, dst_stride_y, dst_u, dst_stride_u, dst_v, dst_stride_v,
                scalew, scaleh);
    }
    /**
     * Thin wrapper; the caller supplies separate destination planes and strides.
     */
    public static int I420Mirror(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU,
            int srcStrideU, ByteBuffer srcV, int srcStrideV,
            ByteBuffer dstY, int dstStrideY, ByteBuffer dstU,
            int dstStrideU, ByteBuffer dstV, int dstStrideV,
            int width, int height) {
        return nativeI420Mirror(srcY, srcStrideY, srcU, srcStrideU, srcV, srcStrideV,dstY, dstStrideY, dstU, dstStrideU,dstV, dstStrideV, width, height);
    }

    /**
     * Plane-level rotate; the caller supplies the destination planes and strides. The packed
     * overload below calls this one with strides based on the rotated width.
     */
    public static int I420Rotate(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU,
                                 int srcStrideU, ByteBuffer srcV, int srcStrideV,
                                 ByteBuffer dstY, int dstStrideY, ByteBuffer dstU,
                                 int dstStrideU, ByteBuffer dstV, int dstStrideV,
                                 int srcWidth, int srcHeight, int rotationDegree) {
        return nativeI420Rotate(srcY, srcStrideY,  srcU,  srcStrideU,  srcV,  srcStrideV,
                                 dstY,  dstStrideY,  dstU,
                                 dstStrideU,  dstV,  dstStrideV,
                                 srcWidth,  srcHeight,  rotationDegree);
    }

    public static int I420Rotate(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU,
            int srcStrideU, ByteBuffer srcV, int srcStrideV,
            ByteBuffer dst, int srcWidth, int srcHeight,
            int rotationDegree) {
        // 旋转 90/270 度时宽高互换
        int dstWidth = rotationDegree % 180 == 0 ? srcWidth : srcHeight;
        // For example, 640x480 rotated by 90 becomes 480x640. Any degree value divisible by 180,
        // including 0 and -180, keeps the original size.
        int dstHeight = rotationDegree % 180 == 0 ? srcHeight : srcWidth;

        // minSize is computed from the rotated size. For a 480x640 output it is 307200 + 240*320*2
        // = 460800.
        int chromaHeight = (dstHeight + 1) / 2;
        int chromaWidth = (dstWidth + 1) / 2;
        int minSize = dstWidth * dstHeight + chromaWidth * chromaHeight * 2;
        if (dst.capacity() < minSize)
            throw new IllegalArgumentException("Expected destination buffer capacity to be at least "
                    + minSize + " was " + dst.capacity());

        int startY = 0;
        // For the 480x640 output, U starts at 307200 and V at 384000.
        int startU = dstHeight * dstWidth;
        int startV = startU + chromaHeight * chromaWidth;
        ((Buffer) dst).position(startY);
        ByteBuffer dstY = dst.slice();
        ((Buffer) dst).position(startU);
        ByteBuffer dstU = dst.slice();
        ((Buffer) dst).position(startV);
        ByteBuffer dstV = dst.slice();

        // Destination strides use the rotated width, while the source width and height are passed
        // unrotated; the degree value goes through to nativeI420Rotate.
        return I420Rotate(srcY, srcStrideY, srcU, srcStrideU, srcV, srcStrideV, dstY, dstWidth, dstU,
                chromaWidth, dstV, chromaWidth, srcWidth, srcHeight, rotationDegree);
    }

    public static int I420ToNV12(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU,
            int srcStrideU, ByteBuffer srcV, int srcStrideV,
            ByteBuffer dst,
            int width, int height) {
        // The total size matches I420, because the interleaved chroma plane holds chromaWidth*2
        // bytes per row over chromaHeight rows.
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int minSize = width * height + chromaWidth * chromaHeight * 2;
        if (dst.capacity() < minSize)
            throw new IllegalArgumentException("Expected destination buffer capacity to be at least "
                    + minSize + " was " + dst.capacity());

        int startY = 0;
        // Chroma sits in a single plane right after the luma bytes, so no third offset is needed.
        int startUV = height * width;
        ((Buffer) dst).position(startY);
        ByteBuffer dstY = dst.slice();
        ((Buffer) dst).position(startUV);
        ByteBuffer dstUV = dst.slice();

        // The UV stride is chromaWidth*2 because each chroma position stores two bytes. Width 640
        // gives 640; width 641 gives 642.
        return nativeI420ToNV12(srcY, srcStrideY, srcU, srcStrideU, srcV, srcStrideV, dstY, width,
                dstUV, chromaWidth * 2, width, height);
    }

    public static int I420ToNV21(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU,
            int srcStrideU, ByteBuffer srcV, int srcStrideV,
            ByteBuffer dst,
            int width, int height) {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int minSize = width * height + chromaWidth * chromaHeight * 2;
        if (dst.capacity() < minSize)
            throw new IllegalArgumentException("Expected destination buffer capacity to be at least "
                    + minSize + " was " + dst.capacity());

        int startY = 0;
        // The layout is the same as the NV12 path; only the native conversion differs, writing the
        // interleaved plane in VU order.
        int startVU = height * width;
        ((Buffer) dst).position(startY);
        ByteBuffer dstY = dst.slice();
        ((Buffer) dst).position(startVU);
        ByteBuffer dstVU = dst.slice();

        // Same strides as I420ToNV12: width for luma and chromaWidth*2 for the interleaved VU
        // plane.
        return nativeI420ToNV21(srcY, srcStrideY, srcU, srcStrideU, srcV, srcStrideV, dstY, width,
                dstVU, chromaWidth * 2, width, height);
    }

    /**
     * Assumes unpadded planes, with a Y stride of srcWidth and a chroma stride of srcWidth/2 using
     * integer division, so 640 gives 320. srcWidth also fills the RGBA stride argument of the
     * overload below.
     */
    public static int I420ToRGBA(ByteBuffer srcY, ByteBuffer srcU, ByteBuffer srcV,
            ByteBuffer dst, int srcWidth, int srcHeight) {
        return I420ToRGBA(srcY, srcWidth, srcU, srcWidth / 2, srcV, srcWidth / 2, dst, srcWidth,
                srcHeight);
    }

    public static int I420ToRGBA(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU,
            int srcStrideU, ByteBuffer srcV, int srcStrideV,
            ByteBuffer dstRGBA, int dstStrideRGBA, int height) {
        // Only the strides and the height reach native code. The destination is not checked on the
        // Java side.
        return nativeI420ToRGBA(srcY, srcStrideY, srcU, srcStrideU, srcV, srcStrideV, dstRGBA,
                dstStrideRGBA, height);
    }

    public static int RGBAToI420(ByteBuffer srcRGBA, ByteBuffer dstY, ByteBuffer dstU,
            ByteBuffer dstV, int srcWidth, int srcHeight) {
        // No strides are taken; the planes are passed with the source width and height only.
        return nativeRGBAToI420(srcRGBA, dstY, dstU, dstV, srcWidth, srcHeight);
    }

    public static void copyPlane(
            ByteBuffer src, int srcStride, ByteBuffer dst, int dstStride, int width, int height) {
        // Native copy of one width x height plane between buffers whose strides may differ; there
        // is no result to return.
        nativeCopyPlane(src, srcStride, dst, dstStride, width, height);
    }

    public static Bitmap NV21ToBitmap(ByteBuffer data, int width, int height) {
        // array() reads the whole backing array from index 0, so the buffer must be heap-backed,
        // and its position or array offset is not taken into account.
        YuvImage yuvImage = new YuvImage(data.array(), ImageFormat.NV21, width, height, null);
        // The stream starts sized to the raw frame length.
        ByteArrayOutputStream stream = new ByteArrayOutputStream(data.array().length);
        // Encodes the full frame rectangle at quality 100. A failed compression returns null
        // before any decoding.
        if (!yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, stream))
        {
            return null;
        }
        byte[] imageBytes = stream.toByteArray();
        StreamUtils.closeQuietly(stream);
        // BitmapFactory returns null when it cannot decode, so callers must handle null from
        // either failure path.
        Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        return image;
    }

    public static int NV21ToI420WithCropAndScale(int crop_x, int crop_y, int crop_width,
            int crop_height, int scale_width,
            int scale_height, ByteBuffer src_frame,
            int src_size_y, int src_size_uv, ByteBuffer dst_y,
            int dst_stride_y, ByteBuffer dst_u, int dst_stride_u,
            ByteBuffer dst_v, int dst_stride_v) {
        // The NV21 frame arrives as one buffer with the Y and UV sizes given separately. Crop and
        // scale happen in a single native call.
        return nativeNV21ToI420WithCropAndScale(crop_x, crop_y, crop_width, crop_height, scale_width,
                scale_height, src_frame,
                src_size_y, src_size_uv, dst_y, dst_stride_y, dst_u, dst_stride_u, dst_v,
                dst_stride_v);
    }

    /**
     * Native entry points behind the wrappers above. Their names and parameter lists must match
     * the functions the native library exports, so changing either here breaks linking at call
     * time.
     */
    private static native int nativeAndroid420ToI420(ByteBuffer src_y, int src_stride_y, ByteBuffer src_u,
            int src_stride_u, ByteBuffer src_v,
            int src_stride_v, int src_pixel_stride_uv,
            ByteBuffer dst_y,
            int dst_stride_y,
            ByteBuffer dst_u, int dst_stride_u,
            ByteBuffer dst_v, int dst_stride_v,
            int width, int height);

    private static native int nativeNV12ToI420(ByteBuffer src_y, int src_stride_y, ByteBuffer src_uv,
            int src_stride_uv, ByteBuffer dst_y,
            int dst_stride_y, ByteBuffer dst_u, int dst_stride_u,
            ByteBuffer dst_v, int dst_stride_v, int width, int height);

    private static native int nativeConvertToI420(ByteBuffer src_frame, int src_size,
            ByteBuffer dst_y, int dst_stride_y,
            ByteBuffer dst_u, int dst_stride_u,
            ByteBuffer dst_v, int dst_stride_v,
            int crop_x, int crop_y, int src_width,
            int src_height, int crop_width, int crop_height,
            int rotation, int fourcc);

    private static native int nativeI420Copy(ByteBuffer src_y, int src_stride_y, ByteBuffer src_u,
            int src_stride_u, ByteBuffer src_v,
            int src_stride_v, ByteBuffer dst_y, int dst_stride_y,
            ByteBuffer dst_u, int dst_stride_u, ByteBuffer dst_v, int dst_stride_v,
            int width, int height);

    private static native int nativeI420CropAndScale(ByteBuffer src_y, int src_stride_y, ByteBuffer src_u, int src_stride_u, ByteBuffer src_v, int src_stride_v,
                                     int cropx, int cropy, int cropw, int croph,
                                     ByteBuffer dst_y, int dst_stride_y, ByteBuffer dst_u, int dst_stride_u, ByteBuffer dst_v, int dst_stride_v,
                                     int scalew, int scaleh);

    private static native int nativeI420Mirror(ByteBuffer srcY, int srcStrideY,
            ByteBuffer srcU, int srcStrideU,
            ByteBuffer srcV, int srcStrideV,
            ByteBuffer dstY, int dstStrideY,
            ByteBuffer dstU, int dstStrideU,
            ByteBuffer dstV, int dstStrideV,
            int width, int height);

    private static native int nativeI420Rotate(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU, ByteBuffer srcV, int srcStrideV,
                                 ByteBuffer dstY, int dstStrideY, ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV,
                                  int src_width, int src_height, int rotation_degree);

    private static native int nativeI420ToNV12(ByteBuffer src_y, int src_stride_y, ByteBuffer src_u,
            int src_stride_u, ByteBuffer src_v,
            int src_stride_v, ByteBuffer dst_y,
            int dst_stride_y, ByteBuffer dst_uv,
            int dst_stride_uv, int width, int height);

    private static native int nativeI420ToNV21(ByteBuffer src_y, int src_stride_y, ByteBuffer src_u,
            int src_stride_u, ByteBuffer src_v,
            int src_stride_v, ByteBuffer dst_y,
            int dst_stride_y, ByteBuffer dst_vu,
            int dst_stride_vu, int width, int height);

    private static native int nativeI420ToRGB565(ByteBuffer src_y, int src_stride_y, ByteBuffer src_u,
            int src_stride_u, ByteBuffer src_v,
            int src_stride_v, ByteBuffer dst_rgb565,
            int dst_stride_rgb565,
            int width, int height);

    private static native int nativeI420ToRGBA(ByteBuffer src_y, int src_stride_y, ByteBuffer src_u,
            int src_stride_u, ByteBuffer src_v,
            int src_stride_v, ByteBuffer dst_rgba,
            int dst_stride_rgba, int height);

    private static native int nativeRGBAToI420(ByteBuffer src_rgba, ByteBuffer dst_y, ByteBuffer dst_u,
            ByteBuffer dst_v, int src_width,
            int src_height);

    private static native void nativeCopyPlane(
            ByteBuffer src, int srcStride, ByteBuffer dst, int dstStride, int width, int height);

    private static native int nativeNV21ToI420WithCropAndScale(int crop_x, int crop_y,
            int crop_width, int crop_height,
            int scale_width, int scale_height,
            ByteBuffer src_frame, int src_size_y,
            int src_size_uv, ByteBuffer dst_y,
            int dst_stride_y, ByteBuffer dst_u,
            int dst_stride_u, ByteBuffer dst_v,
            int dst_stride_v);
}

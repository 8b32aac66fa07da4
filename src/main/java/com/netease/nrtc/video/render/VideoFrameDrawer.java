/*
 * Turns one VideoFrame into a draw call on a GlDrawer. It first builds a matrix that rotates the
 * image about its centre. A texture buffer's id then goes straight to drawOes or drawRgb. Any
 * other buffer is converted to I420, its three planes are uploaded into luminance textures on
 * units 0 to 2, and drawYuv is called. The textures and a packing buffer are kept between frames
 * and freed by release, all on the thread that owns the GL context.
 */
package com.netease.nrtc.video.render;

import android.graphics.Matrix;
import android.opengl.GLES20;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.gl.GlDrawer;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;

import java.nio.ByteBuffer;

/**
 * Draws a frame of any buffer kind with a GlDrawer: textures directly, I420 planes after an
 * upload into three luminance textures. The frame's rotation is applied; the viewport is the
 * rotated frame size unless given.
 */
public class VideoFrameDrawer {
    private final int[] yuvTextures = new int[3];
    private ByteBuffer packedPlane;

    public void drawFrame(VideoFrame frame, GlDrawer drawer, Matrix additionalRenderMatrix) {
        // The viewport defaults to the whole rotated frame at the origin.
        drawFrame(frame, drawer, additionalRenderMatrix, 0, 0, frame.getRotatedWidth(), frame.getRotatedHeight());
    }

    public void drawFrame(VideoFrame frame, GlDrawer drawer, Matrix additionalRenderMatrix,
                          int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        Matrix renderMatrix = new Matrix();
        // Translate, rotate, translate back turns texture coordinates about the centre (0.5, 0.5)
        // rather than the corner; with rotation 0 the result is the identity.
        renderMatrix.preTranslate(0.5f, 0.5f);
        renderMatrix.preRotate(frame.getRotation());
        renderMatrix.preTranslate(-0.5f, -0.5f);
        if (additionalRenderMatrix != null) {
            // preConcat makes the extra matrix act on coordinates before the rotation does.
            renderMatrix.preConcat(additionalRenderMatrix);
        }
        VideoFrame.Buffer buffer = frame.getBuffer();
        int width = frame.getRotatedWidth();
        int height = frame.getRotatedHeight();
        if (buffer instanceof VideoFrame.TextureBuffer) {
            VideoFrame.TextureBuffer texture = (VideoFrame.TextureBuffer) buffer;
            Matrix finalMatrix = new Matrix(texture.getTransformMatrix());
            // The texture's own transform is applied after the rotation and any extra matrix.
            finalMatrix.preConcat(renderMatrix);
            float[] matrix = RenderCommon.convertMatrixFromAndroidGraphicsMatrix(finalMatrix);
            if (texture.getType() == VideoFrame.TextureBuffer.Type.OES) {
                drawer.drawOes(texture.getTextureId(), matrix, width, height, viewportX, viewportY, viewportWidth, viewportHeight);
            } else {
                drawer.drawRgb(texture.getTextureId(), matrix, width, height, viewportX, viewportY, viewportWidth, viewportHeight);
            }
            return;
        }
        // Any non-texture buffer goes through toI420; the converted buffer is released as soon as
        // its planes are uploaded, since glTexImage2D has copied them by then.
        VideoFrame.I420Buffer i420 = buffer.toI420();
        uploadYuv(i420);
        i420.release();
        // Plane rows go bottom-up in texture coordinates, so the image is flipped on the way.
        renderMatrix.preTranslate(0, 1);
        renderMatrix.preScale(1, -1);
        drawer.drawYuv(yuvTextures, RenderCommon.convertMatrixFromAndroidGraphicsMatrix(renderMatrix), width, height,
                viewportX, viewportY, viewportWidth, viewportHeight);
    }

    private void uploadYuv(VideoFrame.I420Buffer buffer) {
        int[] strides = {buffer.getStrideY(), buffer.getStrideU(), buffer.getStrideV()};
        ByteBuffer[] planes = {buffer.getDataY(), buffer.getDataU(), buffer.getDataV()};
        // Chroma planes are half size rounded up, so a 641x361 frame has 321x181 U and V planes.
        int[] widths = {buffer.getWidth(), (buffer.getWidth() + 1) / 2, (buffer.getWidth() + 1) / 2};
        int[] heights = {buffer.getHeight(), (buffer.getHeight() + 1) / 2, (buffer.getHeight() + 1) / 2};
        // Only the first id is checked because all three are created and deleted together.
        if (yuvTextures[0] == 0) {
            for (int i = 0; i < 3; ++i) {
                yuvTextures[i] = SurfaceTextureHelper.generateTexture(GLES20.GL_TEXTURE_2D);
            }
        }
        // Rows are read as tightly packed bytes; with the default alignment of 4, GL would expect
        // each row of, say, a 321-wide chroma plane to be padded.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        for (int i = 0; i < 3; ++i) {
            ByteBuffer plane = planes[i];
            if (strides[i] != widths[i]) {
                // GLES 2.0 has no row length, so padded rows are packed first.
                int size = widths[i] * heights[i];
                // The packing buffer is reused across frames and only grows; for example a 640x480
                // luma plane with stride 704 needs 307200 bytes.
                if (packedPlane == null || packedPlane.capacity() < size) {
                    packedPlane = ByteBuffer.allocateDirect(size);
                }
                packedPlane.clear();
                for (int row = 0; row < heights[i]; ++row) {
                    // A duplicate has its own position and limit, so the source plane's are
                    // untouched; each pass copies the first widths[i] bytes of one row.
                    ByteBuffer line = plane.duplicate();
                    line.position(row * strides[i]);
                    line.limit(row * strides[i] + widths[i]);
                    packedPlane.put(line);
                }
                // flip sets the limit to the bytes written, so glTexImage2D reads only the packed
                // rows.
                packedPlane.flip();
                plane = packedPlane;
            }
            // Texture unit i holds plane i (Y on 0, U on 1, V on 2), in the order yuvTextures is
            // passed to drawYuv.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, widths[i], heights[i], 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
        }
    }

    public void release() {
        if (yuvTextures[0] != 0) {
            GLES20.glDeleteTextures(3, yuvTextures, 0);
            // Resetting the first id makes the next upload create fresh textures.
            yuvTextures[0] = 0;
        }
        packedPlane = null;
    }
}

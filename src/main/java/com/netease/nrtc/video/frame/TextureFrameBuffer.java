/*
 * Wraps a GPU texture id as a reference-counted frame buffer whose crops, mirrors and rotations
 * are expressed by composing an android.graphics.Matrix rather than by touching pixels. Each
 * geometric operation builds a transform in normalized coordinates and goes through withMatrix and
 * derive. derive concatenates that transform onto the current matrix, retains this buffer, and
 * gives the child a release callback that drops that reference. Pixel conversion is delegated to
 * the shared SurfaceTextureHelper. Every returned buffer, including this one when an operation
 * changes nothing, carries an extra reference that the caller must release.
 */
package com.netease.nrtc.video.frame;

import android.graphics.Matrix;

import com.netease.nrtc.engine.impl.RefCounter;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;
import com.netease.yunxin.base.annotation.Nullable;

public class TextureFrameBuffer implements VideoFrame.TextureBuffer {
    /**
     * baseWidth and baseHeight hold the crop region's size in pixels of the source texture, while
     * width and height are the size after scaling.
     */
    private final int baseWidth;
    private final int baseHeight;
    private final int width;
    private final int height;
    private final VideoFrame.TextureBuffer.Type textureType;
    private final int textureId;
    private final Matrix transformMatrix;

    private final SurfaceTextureHelper textureHelper;
    private final RefCounter refCounter;

    private TextureFrameBuffer(int baseWidth, int baseHeight, int cropWidth, int cropHeight, VideoFrame.TextureBuffer.Type type, int textureId, Matrix transformMatrix, SurfaceTextureHelper textureHelper, @Nullable Runnable releaseCallback) {
        this.baseWidth = baseWidth;
        this.baseHeight = baseHeight;
        this.width = cropWidth;
        this.height = cropHeight;
        this.textureType = type;
        this.textureId = textureId;
        this.transformMatrix = transformMatrix;
        this.textureHelper = textureHelper;

        this.refCounter = new RefCounter(releaseCallback);
    }

    public TextureFrameBuffer(int width, int height, VideoFrame.TextureBuffer.Type textureType, int oesTextureId, Matrix transformMatrix, SurfaceTextureHelper textureHelper, Runnable releaseCallback) {
        this.baseWidth = width;
        this.baseHeight = height;
        this.width = width;
        this.height = height;
        this.textureType = textureType;
        this.textureId = oesTextureId;
        this.transformMatrix = transformMatrix;
        this.textureHelper = textureHelper;
        this.refCounter = new RefCounter(releaseCallback);
    }

    /**
     * Translating by 0.5, applying the flips and rotation, then translating back makes everything
     * pivot on the texture centre; because each step is pre-applied, the rotation acts on
     * coordinates before the flips. Width and height are kept as given, even for quarter turns.
     */
    public static VideoFrame.TextureBuffer applyMirrorRotation(TextureFrameBuffer buffer, boolean mirrorVertical, boolean mirrorHorizontal, int rotation) {
        Matrix transform = new Matrix();
        transform.preTranslate(0.5F, 0.5F);
        if (mirrorHorizontal) {
            transform.preScale(-1.0F, 1.0F);
        }

        if (mirrorVertical) {
            transform.preScale(1.0F, -1.0F);
        }

        transform.preRotate((float) rotation);
        transform.preTranslate(-0.5F, -0.5F);
        return buffer.withMatrix(transform, buffer.getWidth(), buffer.getHeight());
    }

    private TextureFrameBuffer derive(Matrix transformMatrix, int baseWidth, int baseHeight, int cropWidth, int cropHeight, VideoFrame.TextureBuffer.Type textureType, int oesTextureId) {
        // preConcat makes the new transform this buffer's matrix times the given one, so the given
        // matrix is applied to coordinates first.
        Matrix newMatrix = new Matrix(this.transformMatrix);
        newMatrix.preConcat(transformMatrix);
        // The child's release callback is this::release, so this retain keeps the parent and its
        // texture alive until the child is released.
        this.retain();
        return new TextureFrameBuffer(baseWidth, baseHeight, cropWidth, cropHeight, textureType, oesTextureId, newMatrix, this.textureHelper, this::release);
    }

    /**
     * Unlike derive, this uses the given matrix as it is, does not retain the parent, and runs the
     * caller's callback on release; only the texture helper is taken from the parent.
     */
    public static TextureFrameBuffer deriveFrom(Matrix transformMatrix, int baseWidth, int baseHeight, VideoFrame.TextureBuffer.Type textureType, int oesTextureId, TextureFrameBuffer parent, Runnable releaseCallback) {
        return parent.createDerived(transformMatrix, baseWidth, baseHeight, textureType, oesTextureId, releaseCallback);
    }

    private TextureFrameBuffer createDerived(Matrix transformMatrix, int baseWidth, int baseHeight, VideoFrame.TextureBuffer.Type textureType, int oesTextureId, Runnable releaseCallback) {
        return new TextureFrameBuffer(baseWidth, baseHeight, textureType, oesTextureId, transformMatrix, this.textureHelper, releaseCallback);
    }

    public TextureFrameBuffer withMatrix(Matrix newMatrix, int cropWidth, int cropHeight) {
        return this.derive(newMatrix, cropWidth, cropHeight, cropWidth, cropHeight, this.textureType, this.textureId);
    }

    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        // A request for the whole buffer at its own size needs no new transform, so it returns
        // this with an added reference.
        if (cropX == 0 && cropY == 0 && this.getWidth() == cropWidth && this.getHeight() == cropHeight && cropWidth == scaleWidth && cropHeight == scaleHeight) {
            this.retain();
            return this;
        } else {
            Matrix transformMatrix = new Matrix();
            int xFlipped = cropX;
            // The crop rectangle is measured from the top, but the matrix offset is measured from
            // the opposite edge, so y is flipped; e.g. height 720, cropY 0 and cropHeight 360 give
            // yFlipped 360 and a y offset of 0.5.
            int yFlipped = this.height - (cropY + cropHeight);
            transformMatrix.preTranslate((float) xFlipped / width, (float) yFlipped / height);
            transformMatrix.preScale((float) cropWidth / this.width, (float) cropHeight / this.height);
            // The base size shrinks by the crop fraction: baseWidth 1280, width 640 and cropWidth
            // 320 give round(1280 * 320 / 640) = 640, while the new width becomes scaleWidth.
            return this.derive(transformMatrix,
                    Math.round((float) (this.baseWidth * cropWidth) / (float) this.width),
                    Math.round((float) (this.baseHeight * cropHeight) / (float) this.height),
                    scaleWidth, scaleHeight, this.textureType, this.textureId);
        }
    }

    @Override
    public int getFormat() {
        return 16;
    }

    @Override
    public int getHeight() {
        return this.height;
    }

    @Override
    public int getTextureId() {
        return this.textureId;
    }

    @Override
    public Matrix getTransformMatrix() {
        return this.transformMatrix;
    }

    @Override
    public VideoFrame.TextureBuffer.Type getType() {
        return this.textureType;
    }

    @Override
    public int getWidth() {
        return this.width;
    }

    @Override
    public VideoFrame.Buffer mirror(boolean mirrorVertical, boolean mirrorHorizontal) {
        if (!mirrorHorizontal && !mirrorVertical) {
            this.retain();
            return this;
        } else if (mirrorHorizontal && mirrorVertical) {
            // Flipping both axes is the same as a half turn about the centre, so rotate handles
            // it.
            return this.rotate(-180);
        } else {
            Matrix transform = new Matrix();
            transform.preTranslate(0.5F, 0.5F);
            if (mirrorVertical) {
                transform.preScale(1.0F, -1.0F);
            } else if (mirrorHorizontal) {
                transform.preScale(-1.0F, 1.0F);
            }

            transform.preTranslate(-0.5F, -0.5F);
            return this.withMatrix(transform, this.getWidth(), this.getHeight());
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
    public VideoFrame.Buffer rotate(int rotation) {
        if (rotation == 0) {
            this.retain();
            return this;
        } else {
            int newHeight = this.getHeight();
            int newWidth = this.getWidth();
            if (rotation < 0) {
                // Negative angles are brought into range first: -90 becomes -90 % 360 + 360 = 270,
                // which then swaps width and height.
                rotation = rotation % 360 + 360;
            }

            int normalizedRotation = rotation % 360;
            // Quarter turns swap the output size, e.g. 1280x720 rotated by 90 gives a 720x1280
            // buffer; the matrix still rotates by the unreduced angle.
            if (90 == normalizedRotation || 270 == normalizedRotation) {
                newWidth = this.getHeight();
                newHeight = this.getWidth();
            }

            Matrix transform = new Matrix();
            transform.preTranslate(0.5F, 0.5F);
            transform.preRotate((float) rotation);
            transform.preTranslate(-0.5F, -0.5F);
            return this.withMatrix(transform, newWidth, newHeight);
        }
    }

    @Override
    public void toBytes(byte[] bytes) {
    }

    @Override
    public VideoFrame.Buffer toFormat(int format) {
        // Asking for the current format returns this with an added reference. Format 1 comes from
        // the texture helper, and format 13 is made from that result, after which the intermediate
        // buffer is released.
        if (format == this.getFormat()) {
            retain();
            return this;
        } else if (format == 1) {
            return this.textureHelper.textureToYuv(this);
        } else if (format == 13) {
            VideoFrame.I420Buffer i420Buffer = toI420();
            VideoFrame.Buffer nv21Buffer = i420Buffer.toFormat(format);
            i420Buffer.release();
            return nv21Buffer;
        } else {
            throw new IllegalArgumentException("toFormat unsupported format:" + this.getFormat() + " -> " + format);
        }
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        // The result of toFormat(1) is cast here, so that branch must yield an I420Buffer.
        return (VideoFrame.I420Buffer) this.toFormat(1);
    }
}

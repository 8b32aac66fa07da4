package com.netease.nrtc.video.render;

import android.graphics.Matrix;
import android.graphics.Point;
import android.view.View;

/**
 * Layout and matrix helpers shared by the renders and capturers.
 */
public class RenderCommon {
    private static final float BALANCED_VISIBLE_FRACTION = 0.5625f;

    /**
     * FIT shows the whole frame with black bars, FILL crops it to fill the view, BALANCED crops
     * at most to keep 56.25% of it visible.
     */
    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
    }

    /**
     * Measures a view showing frames: the scaling type is chosen by whether frame and view have
     * the same orientation.
     */
    public static class VideoLayoutMeasure {
        private ScalingType scalingTypeMatchOrientation = ScalingType.SCALE_ASPECT_BALANCED;
        private ScalingType scalingTypeMismatchOrientation = ScalingType.SCALE_ASPECT_BALANCED;

        public void setScalingType(ScalingType scalingType) {
            this.scalingTypeMatchOrientation = scalingType;
            this.scalingTypeMismatchOrientation = scalingType;
        }

        public void setScalingType(ScalingType scalingTypeMatchOrientation, ScalingType scalingTypeMismatchOrientation) {
            this.scalingTypeMatchOrientation = scalingTypeMatchOrientation;
            this.scalingTypeMismatchOrientation = scalingTypeMismatchOrientation;
        }

        public Point measure(int widthSpec, int heightSpec, int frameWidth, int frameHeight) {
            int maxWidth = View.getDefaultSize(Integer.MAX_VALUE, widthSpec);
            int maxHeight = View.getDefaultSize(Integer.MAX_VALUE, heightSpec);
            // With no frame size or a zero bound, the view takes all the space it may.
            if (frameWidth == 0 || frameHeight == 0 || maxWidth == 0 || maxHeight == 0) {
                return new Point(maxWidth, maxHeight);
            }
            float frameAspect = frameWidth / (float) frameHeight;
            float displayAspect = maxWidth / (float) maxHeight;
            // A 1280x720 frame (1.78) in a 720x1280 view (0.56) is a mismatch; a square aspect of
            // 1 counts as portrait.
            ScalingType scalingType = (frameAspect > 1.0f) == (displayAspect > 1.0f)
                    ? scalingTypeMatchOrientation : scalingTypeMismatchOrientation;
            Point layoutSize = getDisplaySize(scalingType, frameAspect, maxWidth, maxHeight);
            // An EXACTLY spec overrides the computed size on that axis.
            if (View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.EXACTLY) {
                layoutSize.x = maxWidth;
            }
            if (View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.EXACTLY) {
                layoutSize.y = maxHeight;
            }
            return layoutSize;
        }
    }

    /**
     * The size to show a frame of the given aspect ratio in a view of at most maxWidth x
     * maxHeight.
     */
    public static Point getDisplaySize(ScalingType scalingType, float videoAspectRatio, int maxWidth, int maxHeight) {
        float minVisibleFraction;
        switch (scalingType) {
            case SCALE_ASPECT_FIT:
                minVisibleFraction = 1.0f;
                break;
            case SCALE_ASPECT_FILL:
                minVisibleFraction = 0.0f;
                break;
            default:
                minVisibleFraction = BALANCED_VISIBLE_FRACTION;
                break;
        }
        // FILL takes the whole bounds; an aspect of 0 also does.
        if (minVisibleFraction == 0 || videoAspectRatio == 0) {
            return new Point(maxWidth, maxHeight);
        }
        // For example, BALANCED, 16:9, bounds 1080x1920: width = min(1080, 6068) = 1080 and height
        // = min(1920, 1080) = 1080, so 1080 of the 1920 scaled width shows, which is 56.25%.
        int width = Math.min(maxWidth, Math.round(maxHeight / minVisibleFraction * videoAspectRatio));
        int height = Math.min(maxHeight, Math.round(maxWidth / minVisibleFraction / videoAspectRatio));
        return new Point(width, height);
    }

    /**
     * The matrix that crops a frame of frameAspectRatio to displayAspectRatio around its centre,
     * mirrored left-right on request, in texture coordinates.
     */
    public static float[] getLayoutMatrix(boolean mirror, float frameAspectRatio, float displayAspectRatio) {
        float scaleX = 1;
        float scaleY = 1;
        // Samples a narrower texture range along the wider axis. A 16:9 frame in a 1:1 view gets
        // scaleX 0.5625, so the middle 56.25% of its width is drawn.
        if (displayAspectRatio > frameAspectRatio) {
            scaleY = frameAspectRatio / displayAspectRatio;
        } else {
            scaleX = displayAspectRatio / frameAspectRatio;
        }
        if (mirror) {
            scaleX *= -1;
        }
        Matrix matrix = new Matrix();
        // Pre-operations apply last-to-first to coordinates: shift to the centre, scale, then
        // shift back. This way cropping and mirroring happen about (0.5, 0.5).
        matrix.preTranslate(0.5f, 0.5f);
        matrix.preScale(scaleX, scaleY);
        matrix.preTranslate(-0.5f, -0.5f);
        return convertMatrixFromAndroidGraphicsMatrix(matrix);
    }

    /**
     * A 4x4 column-major GL matrix (as SurfaceTexture gives) as a 3x3 android Matrix.
     */
    public static Matrix convertMatrixToAndroidGraphicsMatrix(float[] matrix4x4) {
        // The z row and column (indices 2, 6, 8 to 11 and 14) are dropped, keeping only the 2D
        // part.
        float[] values = {
                matrix4x4[0], matrix4x4[4], matrix4x4[12],
                matrix4x4[1], matrix4x4[5], matrix4x4[13],
                matrix4x4[3], matrix4x4[7], matrix4x4[15],
        };
        Matrix matrix = new Matrix();
        matrix.setValues(values);
        return matrix;
    }

    public static float[] convertMatrixFromAndroidGraphicsMatrix(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        // The reverse of the above: the z row and column are filled with identity values.
        return new float[]{
                values[0], values[3], 0, values[6],
                values[1], values[4], 0, values[7],
                0, 0, 1, 0,
                values[2], values[5], 0, values[8],
        };
    }

    /**
     * Flips texture coordinates upside down: y becomes 1 - y.
     */
    public static float[] verticalFlipMatrix() {
        return new float[]{
                1, 0, 0, 0,
                0, -1, 0, 0,
                0, 0, 1, 0,
                0, 1, 0, 1};
    }
}

/*
 * Maps a touch point on the display into sensor active-array coordinates for focus or metering
 * regions. The constructor reads the display size, lens facing, sensor orientation and active
 * array size, and builds one matrix. The matrix mirrors front-lens input, rotates by the negative
 * sensor orientation, then stretches the rotated display rect onto the active array. A caller gets
 * a display-space box with createFocusArea and converts it with transformRect.
 */
package com.netease.nrtc.video.capture.camera1;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;

import com.netease.nrtc.utility.video.VideoUtils;
import com.netease.yunxin.base.trace.Trace;

public class FocusAreaCalculator {
    private Rect previewRect;

    private RectF sensorRect;
    private Matrix transformMatrix;

    private int focusAreaSize = 200;

    public FocusAreaCalculator(CameraCharacteristics cameraCharacteristics, Context context) {
        // Returning here leaves previewRect, sensorRect and transformMatrix null.
        if (context == null) {
            Trace.e("CoordinateTransformer", "context is null");
            return;
        }
        previewRect = VideoUtils.getDisplaySize(context);
        RectF previewRectF = toRectF(previewRect);
        // An empty display rect is only logged; construction goes on.
        if (isEmpty(previewRectF)) {
            Trace.e("CoordinateTransformer", "previewRect is null");
        }

        Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
        boolean mirrorX = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;

        // 图像旋转矫正
        Integer sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // Defaults to 90 degrees when the characteristics report no orientation.
        int rotationDegrees = sensorOrientation == null ? 90 : sensorOrientation;

        // 设置对焦点敏感区域
        Rect sensorSize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        sensorRect = new RectF(sensorSize);

        transformMatrix = buildTransform(mirrorX, rotationDegrees, previewRectF);
    }

    // 表达界面和sensorscape的变换
    // RectF previewRectF :需要变换的界面矩阵
    private Matrix buildTransform(boolean mirrorX, int rotationDegrees, RectF previewRectF) {
        // 做矫正变换，包括水平翻转和旋转
        Matrix correction = new Matrix();
        // The scale mirrors front-lens points around the y axis; the rotation then turns about the
        // origin.
        correction.setScale(mirrorX ? -1 : 1, 1);
        correction.postRotate(-rotationDegrees);
        // 变换后，需要将变换后的矩阵映射回原始矩阵，保存到previewRectF里
        correction.mapRect(previewRectF);

        // 使previewRectF完美映射到sensorRect
        Matrix previewMatrix = new Matrix();
        // For a 1080x1920 display with orientation 90 and no mirror, the rotated bounds are
        // (0,-1080)-(1920,0). FILL stretches them onto the active array without keeping the aspect
        // ratio.
        if (!previewMatrix.setRectToRect(previewRectF, sensorRect, Matrix.ScaleToFit.FILL)) {
            Trace.e("CoordinateTransformer", "setRectToRect failed");
        }

        // 链接变换(输入相反的顺序)
        Matrix textureTransform = new Matrix();
        textureTransform.setConcat(previewMatrix, correction);
        return textureTransform;
    }

    private RectF toRectF(Rect rect) {
        return new RectF(rect);
    }

    private Rect toRect(RectF rect) {
        Rect output = new Rect();
        output.left = Math.round(rect.left);
        output.top = Math.round(rect.top);
        output.right = Math.round(rect.right);
        output.bottom = Math.round(rect.bottom);
        return output;
    }

    private boolean isEmpty(RectF value) {
        return value.width() == 0.0F || value.height() == 0.0F;
    }

    // 限制范围
    public float clamp(float number, float min, float max) {
        if (number  > max) {
            return max;
        } else if (number < min) {
            return min;
        } else {
            return number;
        }

    }

    /**
     * Expects display coordinates, typically from createFocusArea, and rounds each edge of the
     * mapped sensor rect to the nearest integer.
     */
    public Rect transformRect(RectF input) {
        RectF output = new RectF();
        transformMatrix.mapRect(output, input);
        return toRect(output);
    }

    // RectF：对焦点位置，该点表示层的中心位置
    public RectF createFocusArea(float positionX, float positionY) {
        // Half the size uses integer division, so 200 gives 100. Near an edge the box is cut
        // rather than moved: a touch at (50,50) on a display starting at (0,0) gives
        // (0,0,150,150).
        float left = clamp(positionX - focusAreaSize / 2, previewRect.left, previewRect.right - focusAreaSize / 2);
        float top = clamp(positionY - focusAreaSize / 2, previewRect.top, previewRect.bottom - focusAreaSize / 2);
        float right = clamp(positionX + focusAreaSize / 2, previewRect.left, previewRect.right);
        float bottom = clamp(positionY + focusAreaSize / 2, previewRect.top, previewRect.bottom);
        return  new RectF(left, top, right, bottom);
    }

    /**
     * Takes effect on later createFocusArea calls only.
     */
    public void setFocusAreaSize(int size) {
        focusAreaSize = size;
    }
}

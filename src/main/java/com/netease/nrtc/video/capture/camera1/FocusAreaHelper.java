/*
 * Turns a touch point on the preview into a Camera1 focus or metering area, then runs auto-focus
 * and afterwards switches back to continuous video focus where supported. setCamera must come
 * before setFocusArea, which does nothing without a camera. release clears the context, camera and
 * callbacks, and later calls return early. focusRect keeps the view-space rectangle of the last
 * request, which onAutoFocus reports when focusing completes.
 */
package com.netease.nrtc.video.capture.camera1;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import com.netease.nrtc.video.capture.BaseVideoCapturer;
import com.netease.yunxin.base.trace.Trace;

import java.util.ArrayList;
import java.util.List;

public class FocusAreaHelper {

    private String tag = "AreaFocus";
    private Context context;
    private Camera camera;
    private Camera.AutoFocusCallback autoFocusCallback;
    private Rect focusRect;
    private BaseVideoCapturer.RectCallback callback;

    FocusAreaHelper(Context context) {
        this.context = context;
        autoFocusCallback = this::onAutoFocus;
    }

    /**
     * Limits x to min..max; used to keep area edges inside the camera's -1000..1000 space.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    /**
     * Maps view coordinates into camera area space, where -1000..1000 spans the frame, using the
     * display rotation and the default display size. With rotation 0 on a 1080x1920 display, the
     * point (540, 960) maps to (0, 0). With an area of 200, that gives the area -100, -100, 100,
     * 100. It returns null once the context is released.
     */
    private Rect computeFocusRect(float x, float y, float multiple, final int areaSize) {
        if (context == null) {
            return null;
        }

        // The area side in camera units, truncated to int after scaling.
        int newAreaSize = Float.valueOf(areaSize * multiple).intValue();
        int screenOrientation = getDisplayRotation();
        WindowManager windowMng = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int mScreenWidth = windowMng.getDefaultDisplay().getWidth();
        int mScreenHeight = windowMng.getDefaultDisplay().getHeight();

        // areaSize / 2 is integer division, so an odd size loses one unit before rounding.
        int left = Math.round(x - areaSize / 2);
        int top = Math.round(y - areaSize / 2);
        int right = Math.round(x + areaSize / 2);
        int bottom = Math.round(y + areaSize / 2);

        int focusX = 0;
        int focusY = 0;

        // The view-space rectangle centred on the touch, kept for the focus result callback rather
        // than used for the camera area.
        focusRect = new Rect(left, top, right, bottom);

        switch (screenOrientation) {
            case Surface.ROTATION_90: {
                focusX = (int) ((-x / mScreenWidth) * 2000f + 1000f);
                focusY = (int) ((-y / mScreenHeight) * 2000f + 1000f);
                break;
            }
            case Surface.ROTATION_270: {
                focusX = (int) ((-x / mScreenWidth) * 2000f + 1000f);
                focusY = (int) ((y / mScreenHeight) * 2000f - 1000f);
                break;
            }
            case Surface.ROTATION_180: {
                focusX = (int) ((x / mScreenWidth) * 2000f - 1000f);
                focusY = (int) ((y / mScreenHeight) * 2000f - 1000f);
                break;
            }
            case Surface.ROTATION_0: {
                focusX = (int) ((x / mScreenWidth) * 2000f - 1000f);
                focusY = (int) ((y / mScreenHeight) * 2000f - 1000f);
                break;
            }
        }

        // the camera area takes the y value as its horizontal and the x value as its vertical coordinate
        left = clamp((focusY - newAreaSize / 2), -1000, 1000);
        // Only the start edge is clamped, and the far edge is capped at 1000, so near an edge the
        // area shrinks instead of shifting. With focusY 950 and size 200, left is 850 and right
        // becomes 1000.
        top = clamp((focusX - newAreaSize / 2), -1000, 1000);
        right = left + newAreaSize;
        if (right > 1000f) {
            right = 1000;
        } else if (right < -1000f) {
            right = -1000;
        }
        bottom = top + newAreaSize;
        if (bottom > 1000f) {
            bottom = 1000;
        } else if (bottom < -1000f) {
            bottom = -1000;
        }

        RectF rect = new RectF(left, top, right, bottom);

        return new Rect(
                Math.round(rect.left), Math.round(rect.top),
                Math.round(rect.right), Math.round(rect.bottom));
    }

    /**
     * Reports focusRect on success and null on failure. It then cancels auto-focus and requests
     * continuous video focus if the device lists it. A failure while doing so is only logged.
     */
    private void onAutoFocus(boolean success, Camera camera) {
        Trace.i(tag, "Camera AreaFocus success:" + success + " Rect: " + focusRect);
        if (callback != null) {
            callback.onRectChanged(success ? focusRect : null);
        }
        try {
            camera.cancelAutoFocus();
            camera.autoFocus(null);
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                Trace.i(tag, "set focus mode continuous-video");
            }
            this.camera.setParameters(parameters);
        } catch (Exception e) {
            Trace.e(tag, "Camera AreaFocus reset FOCUS_MODE_CONTINUOUS_VIDEO failed:" + e.getMessage());
        }
    }

    /**
     * Falls back to ROTATION_0 after release, when no context is left.
     */
    private int getDisplayRotation() {
        if (context == null) {
            return Surface.ROTATION_0;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }

    /**
     * After this, setFocusArea returns at its first check, and computeFocusRect returns null.
     */
    void release() {
        context = null;
        camera = null;
        autoFocusCallback = null;
        callback = null;
    }

    /**
     * 设置对焦
     *
     * @param x           x坐标为预览view的坐标
     * @param y           y坐标为预览view的坐标
     * @param areaSize    对焦区域的大小
     * @param meteringRet 是测光还是对焦
     */
    void setFocusArea(float x, float y, int areaSize, boolean meteringRet) {
        // Needs a camera from setCamera and a callback that release has not cleared.
        if (camera == null || autoFocusCallback == null) {
            return;
        }
        try {
            Rect meteringRect = computeFocusRect(x, y, 1f, areaSize);

            Camera.Parameters parameters = camera.getParameters();
            if (!meteringRet) {
                // 设置对焦
                camera.cancelAutoFocus();
                Rect rect = computeFocusRect(x, y, 1f, areaSize);
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                // When the device supports no focus areas, this returns before setParameters. The
                // auto-focus cancelled above is therefore not restarted, and the focus mode change
                // is not applied.
                if (parameters.getMaxNumFocusAreas() <= 0) {
                    return;
                }
                List<Camera.Area> areas = new ArrayList<>();
                areas.add(new Camera.Area(rect, 1000));
                parameters.setFocusAreas(areas);
            }

            // Metering areas are set only for a metering request on a device that supports them.
            // Otherwise the parameters are written back unchanged for that request.
            if (parameters.getMaxNumMeteringAreas() > 0 && meteringRet) {
                // 设置测光
                List<Camera.Area> areas = new ArrayList<>();
                areas.add(new Camera.Area(meteringRect, 1000));

                parameters.setMeteringAreas(areas);
            }

            // A setParameters failure is only logged, and auto-focus still starts for a focus
            // request.
            try {
                camera.setParameters(parameters);
            } catch (Exception e) {
                Trace.e(tag, "focusArea failed: " + e.getMessage());
            }

            if (!meteringRet) {
                // Completion arrives in onAutoFocus, which reports the rectangle and restores
                // continuous focus.
                camera.autoFocus(autoFocusCallback);
            }
        } catch (Exception e) {
            Trace.w(tag, "Camera AreaFocus failed:" + e.getMessage());
        }
    }

    void setCamera(Camera camera) {
        this.camera = camera;
    }
}

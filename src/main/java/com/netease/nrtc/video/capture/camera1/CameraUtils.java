/*
 * Helpers over the deprecated Camera API: the camera count, facing checks, and conversion of sizes
 * and fps ranges into the library's types.
 */
package com.netease.nrtc.video.capture.camera1;

import android.hardware.Camera;

import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Size;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraUtils {

    public static int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    static boolean isFrontFacing(Camera.CameraInfo info) {
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    static List<Size> toSizeList(List<Camera.Size> sizeList) {
        List<Size> list = new ArrayList<>();
        for (Camera.Size size : sizeList) {
            list.add(new Size(size.width, size.height));
        }
        return list;
    }

    /**
     * Copies index 0 as the minimum and index 1 as the maximum without any scaling, unlike the
     * Camera2 path, which scales through getFpsScale.
     */
    static List<CaptureFormat.FpsRange> toRangeList(List<int[]> rangeList) {
        List<CaptureFormat.FpsRange> list = new ArrayList<>();
        for (int[] range : rangeList) {
            list.add(new CaptureFormat.FpsRange(range[0], range[1]));
        }
        return list;
    }

    /**
     * An index outside 0..count-1 returns false without a query. A failing getCameraInfo is logged
     * and also gives false.
     */
    public static boolean isFrontCamera(int index) {
        if (index < 0 || index >= getCameraCount()) {
            return false;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(index, info);
            return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        } catch (Exception e) {
            Trace.e("Camera1Helper_J", "getCameraInfo failed on index " + index + " :" + e.getMessage());
        }
        return false;
    }
}

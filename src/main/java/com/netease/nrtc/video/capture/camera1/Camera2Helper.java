/*
 * Helpers for the Camera2 API that list camera ids, read the supported output sizes and turn
 * frame-rate ranges into CaptureFormat ranges. listCameras also fills the shared static
 * focalLengths map for every camera it visits. getFpsScale and toRangeList are meant to be used
 * together, so that ranges reported in whole frames per second and ranges reported in thousandths
 * both come out in thousandths. The same toSizeList conversion feeds getSupportedSizes.
 */
package com.netease.nrtc.video.capture.camera1;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Range;

import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Size;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Helper {

    /**
     * Maps camera id to a focal length. The map is static and shared, and listCameras writes to it
     * but never clears it.
     */
    static Map<String, Float> focalLengths = new HashMap<>();

    /**
     * Returns 1000 when the list is empty or the first upper bound is under 1000, taking the
     * values as whole fps. For example [15, 30] gives 1000, so toRangeList yields 15000..30000,
     * while [15000, 30000] gives 1. Only the first range is checked.
     */
    static int getFpsScale(Range<Integer>[] ranges) {

        return ranges.length == 0 || ranges[0].getUpper() < 1000 ? 1000 : 1;
    }

    @SuppressLint("MissingPermission")
    static ArrayList listCameras(CameraManager manager) {
        // A raw list of camera id strings. It keeps only the first front id and the first back id,
        // in getCameraIdList order, plus every external id.
        ArrayList list = new ArrayList();
        boolean front = true, back = true;
        int frontCameraCount = 0, backCameraCount = 0, externalCameraCount = 0;
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics caract = manager.getCameraCharacteristics(id);
                int facing = caract.get(CameraCharacteristics.LENS_FACING);
                // Each pass overwrites the same key, so only the last available focal length for
                // this id stays in the map.
                for (float f : caract.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)) {
                    focalLengths.put(id, f);
                }
                switch (facing) {
                    case CameraCharacteristics.LENS_FACING_FRONT: {
                        if (front) {
                            list.add(id);
                            front = false;
                        }
                        frontCameraCount++;
                        break;
                    }
                    case CameraCharacteristics.LENS_FACING_BACK: {
                        if (back) {
                            list.add(id);
                            back = false;
                        }
                        backCameraCount++;
                        break;
                    }
                    case CameraCharacteristics.LENS_FACING_EXTERNAL: {
                        list.add(id);
                        externalCameraCount += 1;
                        break;
                    }
                    // Any other facing value is logged, and its id is left out of the list but
                    // still counted nowhere.
                    default:
                        Trace.w("Camera2Helper", "unknown Camera facing: " + facing);
                }
            }
        } catch (CameraAccessException | SecurityException cae) {
            cae.printStackTrace();
            Trace.e("Camera2Helper", "getCamera characteristics failed");
            // On an access or security failure the caller gets null, not a partial list, even
            // though focalLengths may already hold some entries.
            return null;
        }
        Trace.i("Camera2Helper", "frontCameraCount: " + frontCameraCount + " backCameraCount " +
                backCameraCount + " externalCameraCount " + externalCameraCount);
        return list;
    }

    /**
     * Returns the SurfaceTexture output sizes.
     */
    static List<Size> getSupportedSizes(CameraCharacteristics characteristics) {
        StreamConfigurationMap map = characteristics
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        int level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        android.util.Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
        Rect sensor_info_active_array_size = characteristics
                .get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        List<Size> sizeList = toSizeList(sizes);
        // Below LOLLIPOP_MR1 on LEGACY hardware, only sizes with the active array's aspect ratio
        // are kept. The test cross-multiplies integers instead of dividing. For a 4000x3000 array,
        // 640x480 passes (1,920,000 on both sides) and 1280x720 fails (2,880,000 vs 3,840,000).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 &&
                level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            List<Size> resultSizes = new ArrayList<>();
            for (Size size : sizeList) {
                if (sensor_info_active_array_size.width() * size.getHeight() ==
                        sensor_info_active_array_size.height() * size.getWidth()) {
                    resultSizes.add(size);
                }
            }
            return resultSizes;
        }

        return sizeList;
    }

    /**
     * Multiplies both bounds by scale, normally the value from getFpsScale.
     */
    static List<CaptureFormat.FpsRange> toRangeList(Range<Integer>[] rangeList, int scale) {
        List<CaptureFormat.FpsRange> list = new ArrayList<>();
        for (Range<Integer> range : rangeList) {
            list.add(new CaptureFormat.FpsRange(range.getLower() * scale, range.getUpper() * scale));
        }
        return list;
    }

    /**
     * Converts platform sizes to the library Size, keeping their order.
     */
    private static List<Size> toSizeList(android.util.Size sizeList[]) {
        List<Size> list = new ArrayList<>();
        for (android.util.Size size : sizeList) {
            list.add(new Size(size.getWidth(), size.getHeight()));
        }
        return list;
    }
}

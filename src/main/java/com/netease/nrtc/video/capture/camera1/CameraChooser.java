/*
 * Picks, from the formats a camera offers, the frame-rate range and the preview size nearest to a
 * request. Camera counts come from CameraUtils.
 */
package com.netease.nrtc.video.capture.camera1;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.yunxin.base.utils.Size;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraChooser {

    public static int getCameraCount() {
        return CameraUtils.getCameraCount();
    }

    /**
     * Ranges are compared in thousandths of fps. The score is the distance of both bounds from the
     * request. For val 15 (15000), [7000, 15000] scores 8000 and beats [15000, 30000] at 15000.
     * Ties keep the earlier range. An empty list returns null, as does a list where no range
     * scores below val*100.
     */
    public static CaptureFormat.FpsRange findClosestFpsRange(List<CaptureFormat.FpsRange> ranges, int val) {
        val *= 1000;
        int minDiff = val * 100;
        CaptureFormat.FpsRange closest = null;
        for (CaptureFormat.FpsRange range : ranges) {
            int diff = Math.abs(val - range.min) + Math.abs(val - range.max);
            if (diff < minDiff) {
                minDiff = diff;
                closest = range;
            }
        }

        return closest;
    }

    /**
     * Collections.min throws on an empty list. The score comes from Size.diff, with its mode read
     * from EngineConfig2.lowEnergy at call time.
     */
    public static Size findClosestSize(List<Size> sizes, int width, int height) {
        final Size targetSize = new Size(width, height);
        return (Size) Collections.min(sizes, new SizeScorer() {
            int score(Size sz) {
                return sz.diff(targetSize, EngineConfig2.lowEnergy);
            }

            @Override
            int score(Object o) {
                return score((Size) o);
            }
        });
    }

    /**
     * Orders objects by ascending score, so Collections.min picks the lowest. The scores are
     * subtracted, so the sign of the difference decides the order.
     */
    static abstract class SizeScorer implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return score(o1) - score(o2);
        }

        abstract int score(Object o);
    }
}

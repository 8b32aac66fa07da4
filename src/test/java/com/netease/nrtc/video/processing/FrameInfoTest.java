/*
 * Checks FrameInfo's rotation math for front and back cameras, and its pooled lifetime. A helper
 * builds a ready info from a mirror flag, a sensor rotation and a device orientation, then stores
 * an output rotation derived from the computed rotation. The tests read back rotations and flags
 * and change state on the info. A second test takes an info holding a filtered frame through
 * retain, recycle and release, back into the pool.
 */
package com.netease.nrtc.video.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.frame.JavaI420Buffer;
import com.netease.yunxin.base.utils.jni.LibraryUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameInfoTest {
    private static FrameInfo info(boolean front, int sensor, int device) {
        FrameInfo info = FrameInfo.obtain();
        info.setMirror(front);
        info.setFrameRotation(sensor);
        info.setDeviceOrientation(device);
        info.setReady(true);
        // A preserved rotation passes through unchanged; otherwise it is inverted, and the % 360
        // keeps 0 at 0 rather than 360. For the portrait front case, 270 becomes (360 - 270) % 360
        // = 90, the value later asserted for getRotation.
        info.setOutputRotation(info.isRotationPreserved() ? info.getRotationDegrees() : (360 - info.getRotationDegrees()) % 360);
        return info;
    }

    @Test
    public void uprightRotationTurnsWithTheDeviceAgainstTheBackSensorAndWithTheFrontOne() {
        FrameInfo back = info(false, 90, 90);
        assertEquals(0, back.getRotationDegrees());
        assertEquals(0, back.getEncodeRotation());
        FrameInfo front = info(true, 270, 90);
        assertEquals(0, front.getRotationDegrees());
        FrameInfo portraitFront = info(true, 270, 0);
        assertEquals(270, portraitFront.getRotationDegrees());
        assertTrue(portraitFront.isMirror());
        assertFalse(portraitFront.isRotationPreserved());
        assertEquals(90, portraitFront.getRotation());
        assertEquals(0, portraitFront.getSendRotation());

        // Mirroring depends on more than the front flag: clearing ready turns it off, and setting
        // high profile turns it back on. A capture orientation of 90 then brings this info's
        // rotation from 270 to 0.
        portraitFront.setReady(false);
        assertFalse(portraitFront.isMirror());
        portraitFront.setHighProfile(true);
        assertTrue(portraitFront.isMirror());
        portraitFront.setCaptureOrientation(90);
        assertEquals(0, portraitFront.getRotationDegrees());
    }

    @Test
    public void lastReleaseReturnsTheInfoToThePoolAndDropsItsFilteredFrame() {
        assertTrue(LibraryUtils.loadLibrary("yxbase"));
        int[] released = {0};
        JavaI420Buffer planes = JavaI420Buffer.allocate(2, 2);
        // The allocated planes are rewrapped with strides 2, 1 and 1, since a 2x2 I420 frame has
        // 1x1 chroma planes. The wrapper gets a counting release callback, so the test can see
        // when the buffer is freed.
        VideoFrame.Buffer buffer = JavaI420Buffer.wrap(2, 2, planes.getDataY(), 2, planes.getDataU(), 1,
                planes.getDataV(), 1, () -> released[0]++);
        FrameInfo info = FrameInfo.obtain();
        info.setFrameFilter(true);
        info.setFilteredFrame(new VideoFrame(buffer, 0, 0));
        assertTrue(info.isFilterForRender() && info.isFilterForEncode());
        // With one extra retain, recycle leaves the buffer alone. Only the following release, the
        // last reference, frees the filtered frame and returns the info, so the next obtain hands
        // back the same object.
        info.retain();
        info.recycle();
        assertEquals(0, released[0]);
        info.release();
        assertEquals(1, released[0]);
        assertNull(info.getFilteredFrame());
        assertSame(info, FrameInfo.obtain());
    }
}

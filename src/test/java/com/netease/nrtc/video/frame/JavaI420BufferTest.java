/*
 * Checks JavaI420Buffer's pixel operations on the 4x2 FRAME: rotation, horizontal and vertical
 * mirroring, and conversion to and from format 13, which stores V and U interleaved after the
 * luma. The second test shows that cropAndScale returns the same buffer when nothing changes. A
 * pure crop gives a view that shares the source planes, while a scale resamples. A wrapped buffer
 * runs its release callback only when its count reaches zero.
 */
package com.netease.nrtc.video.frame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.yunxin.base.utils.jni.LibraryUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JavaI420BufferTest {
    /** A 4x2 frame: Y 1..8, U 21 22, V 31 32. */
    private static final byte[] FRAME = {1, 2, 3, 4, 5, 6, 7, 8, 21, 22, 31, 32};

    @Before
    public void loadNative() {
        assertTrue(LibraryUtils.loadLibrary("yxbase"));
    }

    private static byte[] bytes(VideoFrame.Buffer buffer) {
        byte[] out = new byte[buffer.getWidth() * buffer.getHeight() * 3 / 2];
        buffer.toBytes(out);
        return out;
    }

    @Test
    public void rotateMirrorAndNv21KeepThePixels() {
        VideoFrame.Buffer frame = JavaI420Buffer.copyFromBytes(FRAME, 4, 2);

        VideoFrame.Buffer rotated = frame.rotate(90);
        assertEquals(2, rotated.getWidth());
        assertEquals(4, rotated.getHeight());
        // Clockwise: the first column read bottom-up, 5 1, becomes the first row of the 2x4
        // result.
        assertArrayEquals(new byte[]{5, 1, 6, 2, 7, 3, 8, 4, 21, 22, 31, 32}, bytes(rotated));

        VideoFrame.Buffer mirrored = frame.mirror(true, false);
        // A horizontal mirror reverses every row, luma and chroma alike: 1 2 3 4 becomes 4 3 2 1,
        // and U 21 22 becomes 22 21.
        assertArrayEquals(new byte[]{4, 3, 2, 1, 8, 7, 6, 5, 22, 21, 32, 31}, bytes(mirrored));
        VideoFrame.Buffer flipped = frame.mirror(false, true);
        // A vertical flip swaps the two luma rows; each chroma plane has a single row, so it stays
        // the same.
        assertArrayEquals(new byte[]{5, 6, 7, 8, 1, 2, 3, 4, 21, 22, 31, 32}, bytes(flipped));

        VideoFrame.Buffer nv21 = frame.toFormat(13);
        assertEquals(13, nv21.getFormat());
        byte[] packed = new byte[12];
        nv21.toBytes(packed);
        // After the 8 luma bytes, chroma is interleaved with V first: 31 21 32 22. Converting back
        // restores FRAME exactly.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 31, 21, 32, 22}, packed);
        assertArrayEquals(FRAME, bytes(nv21.toI420()));
    }

    @Test
    public void cropWithoutScaleSharesThePlanesAndScaleCopies() {
        int[] released = {0};
        JavaI420Buffer source = JavaI420Buffer.allocate(4, 2);
        // Only luma is written; U and V of the newly allocated buffer read back as 0 here, which
        // the crop check below relies on.
        source.getDataY().put(FRAME, 0, 8);
        VideoFrame.Buffer whole = source.cropAndScale(0, 0, 4, 2, 4, 2);
        // A crop of the full frame at full size returns the source object itself.
        assertSame(source, whole);

        VideoFrame.I420Buffer right = (VideoFrame.I420Buffer) source.cropAndScale(2, 0, 2, 2, 2, 2);
        assertEquals(3, right.getDataY().get(0));
        // The crop keeps the source stride of 4, so its second row starts 4 bytes on, at 7 rather
        // than 4.
        assertEquals(7, right.getDataY().get(right.getStrideY()));
        // The 2x2 crop holds luma 3 4 / 7 8 plus one U and one V sample, both 0.
        assertArrayEquals(new byte[]{3, 4, 7, 8, 0, 0}, bytes(right));

        VideoFrame.I420Buffer half = (VideoFrame.I420Buffer) source.cropAndScale(0, 0, 4, 2, 2, 1);
        assertEquals(2, half.getWidth());
        assertEquals(1, half.getDataY().get(0));
        // Halving 4x2 to 2x1 keeps 1 and 3, the values at columns 0 and 2 of row 0.
        assertEquals(3, half.getDataY().get(1));

        JavaI420Buffer wrapped = JavaI420Buffer.wrap(1, 1, source.getDataY(), 4, source.getDataU(), 2, source.getDataV(), 2,
                () -> released[0]++);
        wrapped.retain();
        wrapped.release();
        // retain raises the count to 2, so the first release only lowers it to 1, and the callback
        // does not run.
        assertEquals(0, released[0]);
        wrapped.release();
        // The second release reaches zero and runs the callback exactly once.
        assertEquals(1, released[0]);
    }
}

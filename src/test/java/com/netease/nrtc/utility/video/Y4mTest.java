/*
 * Writes frames with YuvDump and reads them back with VideoReaderY4M. The dump applies each
 * frame's rotation before writing, so a 4x2 frame rotated by 90 is stored as 2x4. A frame whose
 * upright size does not match the dump's size is left out. The reader returns the stored frames in
 * order and starts over after the last one; it refuses a file without a Y4M header.
 */
package com.netease.nrtc.utility.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.frame.JavaI420Buffer;
import com.netease.yunxin.base.utils.jni.LibraryUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Y4mTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Packs a frame as I420 bytes: width*height of luma plus a quarter of that each for U and V,
     * which is 12 bytes for 4x2.
     */
    private static byte[] bytes(VideoFrame frame) {
        byte[] out = new byte[frame.getBuffer().getWidth() * frame.getBuffer().getHeight() * 3 / 2];
        frame.getBuffer().toBytes(out);
        return out;
    }

    @Test
    public void dumpWritesFramesUprightAndTheReaderPlaysThemInALoop() throws Exception {
        assertTrue(LibraryUtils.loadLibrary("yxbase"));
        File file = folder.newFile("dump.y4m");
        YuvDump dump = new YuvDump(file.getPath(), 2, 4, 15, null);
        byte[] first = {1, 2, 3, 4, 5, 6, 7, 8, 21, 22, 31, 32};
        byte[] second = {9, 9, 9, 9, 9, 9, 9, 9, 23, 24, 33, 34};
        dump.onFrame(new VideoFrame(JavaI420Buffer.copyFromBytes(first, 4, 2), 90, 0));
        // Left unrotated, this frame stays 4x2 and does not match the dump's 2x4, so it never
        // reaches the file, as the second read shows.
        dump.onFrame(new VideoFrame(JavaI420Buffer.copyFromBytes(first, 4, 2), 0, 0));
        dump.onFrame(new VideoFrame(JavaI420Buffer.copyFromBytes(second, 2, 4), 0, 0));
        dump.release();

        VideoReaderY4M reader = new VideoReaderY4M(file.getPath());
        // Rotating the rows 1 2 3 4 / 5 6 7 8 by 90 gives the rows 5 1, 6 2, 7 3, 8 4; the
        // single-sample chroma planes keep their values.
        assertArrayEquals(new byte[]{5, 1, 6, 2, 7, 3, 8, 4, 21, 22, 31, 32}, bytes(reader.getNextFrame()));
        assertArrayEquals(second, bytes(reader.getNextFrame()));
        // With only two frames stored, the third read wraps back to the first: width 2 and first
        // byte 5.
        VideoFrame again = reader.getNextFrame();
        assertEquals(2, again.getBuffer().getWidth());
        assertEquals(5, bytes(again)[0]);
        reader.close();

        File notY4m = folder.newFile("clip.txt");
        Files.write(notY4m.toPath(), "hello\n".getBytes());
        try {
            new VideoReaderY4M(notY4m.getPath());
            throw new AssertionError("read a file that is not Y4M");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("not a Y4M file"));
        }
    }
}

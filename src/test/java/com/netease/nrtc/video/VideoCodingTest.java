/*
 * Sends a frame through the native video path. One VideoNative encodes it and hands each encoded
 * frame to a Java callback. VideoPacketCodec packs the first encoded frame and unpacks it in its
 * version-2 layout, and a second VideoNative decodes it into a NativeVideoRenderer that forwards
 * to a Java render. Both native libraries must load first. The checks cover temporal ids, fields
 * kept through packing, refusal of a truncated payload, and no further drawing once the renderer
 * handle is disposed.
 */
package com.netease.nrtc.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.coding.VideoPacketCodec;
import com.netease.nrtc.video.frame.JavaI420Buffer;
import com.netease.nrtc.video.render.IExternalVideoRender;
import com.netease.nrtc.video.render.NativeVideoRenderer;
import com.netease.yunxin.base.utils.jni.LibraryUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A frame encoded by one coder, packed, unpacked and decoded by another is drawn in its render. */
@RunWith(RobolectricTestRunner.class)
public class VideoCodingTest {
    private static final byte[] PIXELS = {1, 2, 3, 4, 5, 6, 7, 8, 21, 22, 31, 32};

    /** Records the frames it is given, as copied bytes and rotation. */
    static class CollectingRender extends IExternalVideoRender {
        final List<byte[]> frames = new ArrayList<>();
        final List<Integer> rotations = new ArrayList<>();

        @Override
        public boolean initialize() {
            return true;
        }

        @Override
        public void onFrame(VideoFrame frame) {
            // Copies the pixels out during the call, so the list still holds them after the frame
            // goes back to its owner.
            byte[] data = new byte[frame.getBuffer().getWidth() * frame.getBuffer().getHeight() * 3 / 2];
            frame.getBuffer().toBytes(data);
            frames.add(data);
            rotations.add(frame.getRotation());
        }

        @Override
        public boolean snapshot(ISnapshooter snapshooter) {
            return false;
        }
    }

    @Before
    public void loadNative() {
        assertTrue(LibraryUtils.loadLibrary("yxbase"));
        assertTrue(LibraryUtils.loadLibrary("nrtc_sdk"));
    }

    @Test
    public void encodedFrameTravelsAsPacketAndRendersOnTheReceiver() {
        List<EncodedFrame> sent = new ArrayList<>();
        VideoNative sender = new VideoNative();
        assertTrue(sender.create(0));
        // Only reads the callback's buffer: its size bytes and the frame facts are copied into an
        // EncodedFrame the test owns, so the frame can still be packed after encoding returns.
        sender.setEncodedCallback((data, size, width, height, frameType, temporalId, ts, rotation, cost) -> {
            EncodedFrame frame = new EncodedFrame();
            frame.data = new byte[size];
            data.get(frame.data, 0, size);
            frame.dataLen = size;
            frame.width = width;
            frame.height = height;
            frame.frameType = frameType;
            frame.temporalId = temporalId;
            frame.timestampMs = ts;
            frame.rotation = rotation;
            sent.add(frame);
            return 0;
        });
        assertEquals(0, sender.registerSendCodec2(1, 4, 2, 15f, 300000, 5242880, 1, false, "", 0));
        VideoFrame.Buffer buffer = JavaI420Buffer.copyFromBytes(PIXELS, 4, 2);
        assertEquals(0, sender.encodeFrame(new VideoFrame(buffer, 270, 1234L)));
        assertEquals(0, sender.encodeFrame(new VideoFrame(buffer, 270, 1267L)));
        // Each encodeFrame call has produced one encoded frame by the time it returns; the first
        // has temporal id 1 and the second has temporal id 0.
        assertEquals(2, sent.size());
        assertEquals(1, sent.get(0).temporalId);
        assertEquals(0, sent.get(1).temporalId);

        // Leaves 24 bytes beyond the payload for what packing adds around it.
        byte[] packet = new byte[sent.get(0).dataLen + 24];
        int packed = new VideoPacketCodec.VideoPacketPacker().pack(sent.get(0), packet, VideoPacketCodec.VIDEO_PACKET_VER_2);
        EncodedFrame received = new EncodedFrame();
        // The receiving array is sized to the whole packet, which is always at least as large as
        // the payload it will hold.
        received.data = new byte[packet.length];
        assertTrue(new VideoPacketCodec.VideoPacketUnpacker().unpack(packet, packed, received, VideoPacketCodec.VIDEO_PACKET_VER_2) > 0);
        assertEquals(270, received.rotation);
        assertEquals(1234L, received.timestampMs);

        CollectingRender render = new CollectingRender();
        NativeVideoRenderer handle = new NativeVideoRenderer(render);
        VideoNative receiver = new VideoNative();
        assertTrue(receiver.create(42));
        // The receiver draws through the native pointer held by the handle, which forwards each
        // frame to render.
        receiver.setRender(handle.nativeVideoRenderer);
        assertEquals(0, receiver.renderRemoteFrame(received.data, received.dataLen, true, received.width,
                received.height, received.rotation, received.timestampMs, true));
        // A payload one byte shorter than the encoded length is refused with -1, and nothing is
        // drawn.
        assertEquals(-1, receiver.renderRemoteFrame(received.data, received.dataLen - 1, true, received.width,
                received.height, received.rotation, received.timestampMs, true));
        // After dispose, the receiver still returns 0, but render gets nothing more; that is why
        // the list holds only the first frame.
        handle.dispose();
        assertEquals(0, receiver.renderRemoteFrame(received.data, received.dataLen, true, received.width,
                received.height, 0, received.timestampMs, true));

        assertEquals(1, render.frames.size());
        assertArrayEquals(PIXELS, render.frames.get(0));
        // The rotation of 270 set on the source frame survives encoding, packing, unpacking and
        // decoding.
        assertEquals(270, (int) render.rotations.get(0));
        sender.dispose();
        receiver.dispose();
    }
}

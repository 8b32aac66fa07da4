/*
 * Runs VideoEngine with a file capturer, a shadowed Camera1 and replayed packets. Bridge keeps the
 * engine's outgoing packets, Events records listener calls as text, and Render keeps drawn frames.
 * All three use copy-on-write lists because the engine fills them asynchronously while the test
 * polls them with await. Each test gets a fresh engine, created after the report server starts and
 * the codec selector is initialised, and teardown disposes them in reverse order. The first test
 * sends and previews file frames, then swaps in a camera capturer. The second feeds the first sent
 * packet back as a remote stream and snapshots it.
 */
package com.netease.nrtc.video.engine;

import static com.netease.nrtc.NRtcTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.netease.nrtc.NrtcReport;
import com.netease.nrtc.voice.AudioEngineTest;
import com.netease.nrtc.engine.impl.NativeFrameBridge;
import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.video.CameraVideoCapturer;
import com.netease.nrtc.sdk.video.VideoCapturerFactory;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.ISnapshooter;
import com.netease.nrtc.video.capture.BaseVideoCapturer;
import com.netease.nrtc.video.render.IExternalVideoRender;
import com.netease.nrtc.video.render.TextureViewRenderer;
import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class VideoEngineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The engine's transport: keeps each packed video frame it is given. */
    public static class Bridge implements NativeFrameBridge {
        /**
         * Copy-on-write lists, so await can iterate over them while the engine is still appending.
         */
        final List<byte[]> packets = new CopyOnWriteArrayList<>();
        final List<Integer> keyFlags = new CopyOnWriteArrayList<>();

        @Override
        public void pushVideoFrame(byte[] data, int length, int streamType, int keyFlag, int encodeCost, int interval) {
            // Only the first length bytes form the packet; they are copied, so what is kept no
            // longer depends on the caller's array.
            byte[] packet = new byte[length];
            System.arraycopy(data, 0, packet, 0, length);
            packets.add(packet);
            keyFlags.add(keyFlag);
        }

        @Override
        public WrappedNativeAudioFrame obtainAudioFrame(long uid, int channels) {
            return null;
        }

        @Override
        public int fillAudioFrame(long uid, WrappedNativeAudioFrame frame) {
            return 0;
        }
    }

    /** The engine's events, by kind. */
    public static class Events implements VideoListener {
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void notifyCaptureStarted(boolean success) {
            events.add("captureStarted " + success);
        }

        @Override
        public void notifyCaptureStopped() {
            events.add("captureStopped");
        }

        @Override
        public void notifyEvent(long session, int event, String message) {
            events.add("event " + event + " " + message);
        }

        @Override
        public void onFirstFrameAvailable(long session) {
            events.add("firstFrameAvailable " + session);
        }

        @Override
        public void onFirstFrameReceived(long session) {
            events.add("firstFrameReceived " + session);
        }

        @Override
        public void onFirstFrameRendered(long session) {
            events.add("firstFrameRendered " + session);
        }

        @Override
        public void onFrameResolutionChanged(long session, int width, int height, int rotation) {
            events.add("resolution " + session + " " + width + "x" + height);
        }

        @Override
        public void onRenderFps(long session, int fps) {
        }

        @Override
        public void onFrameDropped(long session) {
        }

        @Override
        public void onFrameError(long session, int videoType) {
        }

        @Override
        public void onProfileLimitChanged(int limit) {
        }

        @Override
        public void onSnapshot(long session, boolean success, String path) {
            events.add("snapshot " + session + " " + success);
        }

        @Override
        public boolean onVideoFrameFilter(com.netease.nrtc.sdk.common.VideoFrame frame, boolean mirror) {
            return false;
        }

        @Override
        public boolean onVideoFramesFilter(VideoFrame frame, VideoFrame[] copies, VideoFilterParameter parameter) {
            return false;
        }

        /**
         * A prefix match lets a check ignore whatever text follows, such as the message after an
         * event code.
         */
        boolean has(String prefix) {
            for (String event : events) {
                if (event.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Keeps the frames it is asked to draw, as bytes. */
    static class Render extends IExternalVideoRender {
        final List<byte[]> frames = new CopyOnWriteArrayList<>();

        @Override
        public boolean initialize() {
            return true;
        }

        @Override
        public void onFrame(VideoFrame frame) {
            // Converts whatever buffer arrives to I420 before packing it; the converted buffer is
            // released once its bytes are copied.
            VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
            byte[] data = new byte[i420.getWidth() * i420.getHeight() * 3 / 2];
            i420.toBytes(data);
            i420.release();
            frames.add(data);
        }

        @Override
        public boolean snapshot(ISnapshooter snapshooter) {
            return false;
        }
    }

    ReportServer reports;
    Bridge bridge = new Bridge();
    Events events = new Events();
    VideoEngine engine;

    @Before
    public void createEngine() throws Exception {
        // The report server is started before the engine exists and is closed last, after
        // NrtcReport has released.
        reports = AudioEngineTest.startReports(folder);
        VideoCodecSelector.init();
        engine = new VideoEngine(RuntimeEnvironment.getApplication(), bridge, events);
        assertTrue(engine.create());
    }

    @After
    public void disposeEngine() {
        engine.dispose();
        NrtcReport.release();
        reports.close();
    }

    /** A Y4M file of `count` 32x16 frames; frame i is filled with the value 16 * (i + 1). */
    private File y4m(int count) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 32x16 clip at 15 fps, progressive, with square pixels and 4:2:0 chroma; the reader
        // requires this header line.
        out.write("YUV4MPEG2 W32 H16 F15:1 Ip A1:1 C420\n".getBytes());
        for (int i = 0; i < count; i++) {
            out.write("FRAME\n".getBytes());
            // Each frame is 768 bytes: 512 of luma plus 128 each for U and V.
            byte[] planes = new byte[32 * 16 * 3 / 2];
            java.util.Arrays.fill(planes, (byte) (16 * (i + 1)));
            out.write(planes);
        }
        File file = folder.newFile("clip.y4m");
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    @Test
    public void fileCaptureIsPreviewedEncodedAndSent() throws Exception {
        Render preview = new Render();
        // Local channel 5 is the session id that the first-frame event reports.
        engine.setLocalChannel(5L);
        assertTrue(engine.setupLocalRenderer(preview, 0, false));
        engine.startRendering(0L);
        engine.setCropModeWithEvent(true, 0);
        engine.startSending();
        assertEquals(0, engine.setupCapturer(VideoCapturerFactory.createFileVideoCapturer(y4m(2).getPath())));
        engine.startPreview(32, 16, 32, 16, 15);
        // This first wait accepts either the start event or a drawn frame, whichever arrives
        // first.
        await("the capture", () -> events.has("captureStarted true") || !preview.frames.isEmpty());
        // Two packets are awaited because the clip holds two frames.
        await("the previewed and sent frames", () -> !preview.frames.isEmpty() && bridge.packets.size() >= 2);
        assertTrue(events.has("firstFrameAvailable 5"));
        assertEquals(2, (int) bridge.keyFlags.get(0));
        // 16 is the fill value of frame 0, so the preview starts with the first file frame.
        assertEquals(16, preview.frames.get(0)[0]);
        engine.stopPreview();

        // The front camera (Camera1, into a texture) delivers a frame; the capturer then switches to
        // the back one.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // The shadow lists camera 0 as back and camera 1 as front with orientation 270, so the
        // capturer has a front camera to open and a back one to switch to.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        CameraVideoCapturer camera = VideoCapturerFactory.createCamera1Capturer(true, true);
        assertEquals(0, engine.setupCapturer(camera));
        preview.frames.clear();
        engine.startPreview(320, 240, 320, 240, 15);
        // The camera capturer keeps its device capturer in a private delegate field; reflection
        // reaches it here and reaches its private camera below.
        BaseVideoCapturer device = (BaseVideoCapturer) field(camera, "delegate");
        // The wait ends once the capturer has opened a camera and the shadow reports that its
        // preview is running.
        await("the camera preview",
                () -> field(device, "camera") != null && shadowOf((Camera) field(device, "camera")).isPreviewing());
        // To make a frame arrive, the SurfaceTexture's hidden static frame-available entry is
        // invoked by reflection on the capturer's own texture.
        Method frameAvailable = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
        frameAvailable.setAccessible(true);
        frameAvailable.invoke(null, new WeakReference<>(device.surfaceHelper.getSurfaceTexture()));
        await("the camera frames", () -> !preview.frames.isEmpty());
        // Opening the camera was reported as event 5 with the message "open success".
        assertTrue(events.has("event 5 open success"));
        camera.switchCamera();
        // Switching closes the open camera, which shows up as event 10 with the text false.
        await("the camera closed", () -> events.has("event 10 false"));
        engine.stopPreview();
    }

    /**
     * Reads a private field declared on the object's own runtime class; superclass fields are not
     * searched, and reflection failures become AssertionError with the cause attached.
     */
    private static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void receivedPacketsAreDecodedRenderedAndSnapshotted() throws Exception {
        // The packets a sender makes of a file frame.
        engine.setLocalChannel(5L);
        engine.setCropModeWithEvent(true, 0);
        engine.startSending();
        // One file frame is enough, since only the first packet it yields is used.
        assertEquals(0, engine.setupCapturer(VideoCapturerFactory.createFileVideoCapturer(y4m(1).getPath())));
        engine.startPreview(32, 16, 32, 16, 15);
        await("the sent packets", () -> !bridge.packets.isEmpty());
        engine.stopPreview();

        Render remote = new Render();
        // Channel 9 is the remote stream; the packet sent from local channel 5 is replayed as if
        // it had been received on 9.
        engine.createChannel(9L, 2);
        engine.startReceiving(9L);
        assertTrue(engine.setupRemoteRenderer(remote, 9L, 0, false));
        engine.startRendering(9L);
        byte[] packet = bridge.packets.get(0);
        engine.receiveVideoData(9L, 0, packet, packet.length, true);
        await("the remote frames", () -> !remote.frames.isEmpty());
        // The decoded first byte is 16, the file frame's fill value.
        assertEquals(16, remote.frames.get(0)[0]);
        assertTrue(events.has("firstFrameReceived 9"));
        assertTrue(engine.isChannelReady(9L));
        // A single received packet counts as exactly one decoded frame.
        assertEquals(1, engine.getDecodeChannel(9L).decodedCount);

        // A view render draws the next frame and saves it as a snapshot.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TextureViewRenderer view = new TextureViewRenderer(RuntimeEnvironment.getApplication());
        assertTrue(engine.setupRemoteRenderer(view, 9L, 0, false));
        // Hands the view a 32x16 surface texture, the stream's size, to draw into.
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 32, 16);
        assertTrue(engine.takeSnapshot(9L));
        // The same packet is fed again after takeSnapshot, so a new frame is drawn for the
        // snapshot to capture.
        engine.receiveVideoData(9L, 0, packet, packet.length, true);
        await("the snapshot", () -> events.has("snapshot 9 true"));
        assertTrue(events.has("firstFrameRendered 9"));
        engine.stopRendering(9L);
        engine.destroyChannel(9L);
        // After destroyChannel, the channel no longer reports ready.
        assertFalse(engine.isChannelReady(9L));
    }
}

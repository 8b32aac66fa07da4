/*
 * Checks that the RTC engine's callbacks reach the app in two ways. One test uses the NRtcEx
 * wrapper with two clients, one of them sending video from a file clip. The other uses the raw
 * IRtcEngine with a proxy handler that records every callback by name and arguments. Before each
 * test the camera permission is granted and one camera is registered with the Robolectric camera
 * shadow.
 */
package com.netease.nrtc;

import static com.netease.nrtc.NRtcTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;

import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.sdk.NRtcEx;
import com.netease.nrtc.sdk.video.VideoCapturerFactory;
import com.netease.nrtc.video.render.TextureViewRenderer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class NRtcEventsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public final NRtcTesting testing = new NRtcTesting();

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Camera id 0 with default info.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    @Test
    public void statsQualityFirstFramesAndDeviceEventsReachTheApp() throws Exception {
        testing.rtc.addChannel("math101", null);
        NRtcTesting.Events sender = new NRtcTesting.Events();
        NRtcTesting.Events receiver = new NRtcTesting.Events();
        NRtcEx a = testing.create(sender, false);
        NRtcEx b = testing.create(receiver, false);
        // A one-frame Y4M clip of 32 by 16 pixels in 4:2:0, whose frame holds 32*16 luma plus two
        // 16*8 chroma planes: 512 + 128 + 128 = 768 bytes, all zero here.
        File clip = folder.newFile("clip.y4m");
        // ISO-8859-1 maps each char to one byte, so the 768 zero chars become exactly 768 zero
        // bytes.
        Files.write(clip.toPath(), ("YUV4MPEG2 W32 H16 F15:1 Ip A1:1 C420\nFRAME\n" + new String(new byte[768], "ISO-8859-1"))
                .getBytes("ISO-8859-1"));
        TextureViewRenderer preview = new TextureViewRenderer(RuntimeEnvironment.getApplication());
        assertEquals(0, a.enableVideo());
        assertEquals(0, b.enableVideo());
        assertEquals(0, a.joinChannel(null, "math101", 11));
        assertEquals(0, b.joinChannel(null, "math101", 22));
        await("the call", () -> sender.has("userJoined 22") && receiver.has("userJoined 11"));
        assertEquals(0, a.setupVideoCapturer(VideoCapturerFactory.createFileVideoCapturer(clip.getPath())));
        assertEquals(0, a.setupLocalVideoRenderer(preview, 0, false));
        // Hands the preview a surface of the clip's size, as the view would when its texture
        // becomes ready.
        preview.onSurfaceTextureAvailable(new SurfaceTexture(0), 32, 16);
        assertEquals(0, a.startVideoPreview());

        // Waits for device event 3005, which the test names the microphone.
        await("the microphone", () -> sender.has("device 3005"));
        await("the first frames", () -> sender.has("firstFrameRendered 11") && sender.has("firstFrameAvailable 11")
                && receiver.has("firstFrameAvailable 11"));
        // Each side must report quality 0 for the other side's uid.
        await("network quality reports", () -> sender.has("quality 22 0") && receiver.has("quality 11 0"));
        assertEquals(0, sender.lastNetStats.videoLostRate);
        // Session stats must show sent bytes and a duration of zero or more.
        await("session stats", () -> sender.has("sessionStats") && sender.lastStats.txBytes > 0);
        assertTrue(sender.lastStats.sessionDuration >= 0);
    }

    @Test
    public void joinDeviceAndServerResetEventsReachTheEventHandler() {
        // A copy-on-write list, because the test reads it while the handler adds to it.
        List<String> seen = new CopyOnWriteArrayList<>();
        IRtcEngine engine = IRtcEngine.create(RuntimeEnvironment.getApplication(), "app-key-1",
                RuntimeEnvironment.getApplication().getCacheDir().getPath(), false, 1, null,
                (IRtcEventHandler) Proxy.newProxyInstance(IRtcEventHandler.class.getClassLoader(),
                        new Class<?>[]{IRtcEventHandler.class}, (proxy, method, args) -> {
                            // Each call becomes a string such as "onJoinResult [200, 11]"; a call
                            // with no arguments gives "[]".
                            seen.add(method.getName() + " " + (args == null ? "[]" : Arrays.toString(args)));
                            // Methods returning boolean answer true; all others get null.
                            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                        }));
        try {
            RtcConfig config = new RtcConfig();
            config.userId = 11;
            config.channel = 7001;
            // A single TURN group holding the test server's address.
            config.turn = Collections.singletonList(Collections.singletonList(testing.rtc.turnAddress()));
            config.encryptToken = "7001".getBytes();
            assertEquals(0, engine.joinChannel(config, SystemClock.elapsedRealtime()));
            await("the join", () -> seen.contains("onJoinResult [200, 11]")
                    && seen.contains("onDeviceModuleInitializeResult [true]"));
            assertEquals(1, MediaServer.resetStats(7001));
            await("the reset", () -> seen.contains("onServerResetStats []"));
        } finally {
            // Runs even when an assertion fails, so the engine always leaves and is disposed.
            engine.leaveChannel();
            engine.dispose();
        }
    }
}

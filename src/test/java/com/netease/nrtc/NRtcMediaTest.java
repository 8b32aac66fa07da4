/*
 * Drives two meeting-mode clients in channel "lab" through the media path. Client a sends a
 * generated Y4M clip and the shadowed microphone, and b receives them through a Render and a
 * remote audio callback. Engine controls are then exercised on the same pair: mixing, effects,
 * snapshot, mute, recording, parameters, re-subscription and the audience role. Render keeps the
 * first luma byte of each frame, so the clip's fill value 80 can be checked at the receiver. Each
 * step waits with await on event lines recorded by NRtcTesting.Events.
 */
package com.netease.nrtc;

import static com.netease.nrtc.NRtcTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaFormat;

import com.netease.nrtc.sdk.NRtcEx;
import com.netease.nrtc.sdk.NRtcConstants;
import com.netease.nrtc.sdk.NRtcParameters;
import com.netease.nrtc.sdk.video.VideoCapturerFactory;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.ISnapshooter;
import com.netease.nrtc.video.render.IExternalVideoRender;
import com.netease.nrtc.voice.AudioEngineTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NRtcMediaTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public final NRtcTesting testing = new NRtcTesting();

    /** The app's view of a user's video: keeps the first byte of each frame's Y plane. */
    static class Render extends IExternalVideoRender {
        /**
         * Holds one entry per frame received: the Y plane's first byte, as a value from 0 to 255.
         */
        final List<Integer> frames = new CopyOnWriteArrayList<>();

        @Override
        public boolean initialize() {
            return true;
        }

        @Override
        public void onFrame(VideoFrame frame) {
            // The I420 buffer is released once its byte has been read. The mask & 0xff turns the
            // signed byte into 0..255, so a fill of 80 reads back as 80.
            VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
            frames.add(i420.getDataY().get(0) & 0xff);
            i420.release();
        }

        @Override
        public boolean snapshot(ISnapshooter snapshooter) {
            // Answers every snapshot request at once with a blank 32x16 bitmap and success true.
            snapshooter.onSnapshotData(true, Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888));
            return true;
        }
    }

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers camera 0 so that camera lookups find a device, although this test captures
        // video from a file.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    /** A Y4M clip of 32x16 frames, each filled with 80. */
    private String clip() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The Y4M header declares 32x16 frames at 15 fps, progressive, with square pixels and
        // 4:2:0 chroma.
        out.write("YUV4MPEG2 W32 H16 F15:1 Ip A1:1 C420\n".getBytes());
        // The clip has 30 frames at 15 fps, which is two seconds of video.
        for (int i = 0; i < 30; i++) {
            out.write("FRAME\n".getBytes());
            // A 4:2:0 frame holds w*h luma bytes plus two quarter-size chroma planes. Here that is
            // 32*16*3/2 = 768 bytes, all set to 80.
            byte[] planes = new byte[32 * 16 * 3 / 2];
            java.util.Arrays.fill(planes, (byte) 80);
            out.write(planes);
        }
        File file = folder.newFile("clip.y4m");
        Files.write(file.toPath(), out.toByteArray());
        return file.getPath();
    }

    @Test
    public void publishedVideoReachesTheSubscriberAndControlsReachTheEngines() throws Exception {
        testing.rtc.addChannel("lab", null);
        NRtcTesting.Events sender = new NRtcTesting.Events();
        NRtcTesting.Events receiver = new NRtcTesting.Events();
        NRtcEx a = testing.create(sender, true);
        NRtcEx b = testing.create(receiver, true);
        Render preview = new Render();
        Render remote = new Render();
        // Both clients take the NORMAL role so that they publish. Switching a to AUDIENCE at the
        // end is what makes it unpublish.
        assertEquals(0, a.setRole(NRtcConstants.UserRole.NORMAL));
        assertEquals(0, b.setRole(NRtcConstants.UserRole.NORMAL));
        assertEquals(0, a.enableVideo());
        assertEquals(0, b.enableVideo());
        // The file capturer is set up before the preview starts, so the local renderer receives
        // the clip's frames.
        assertEquals(0, a.setupVideoCapturer(VideoCapturerFactory.createFileVideoCapturer(clip())));
        assertEquals(0, a.setupLocalVideoRenderer(preview, 0, false));
        assertEquals(0, a.startVideoPreview());

        assertEquals(0, a.joinChannel(null, "lab", 11));
        assertEquals(0, b.joinChannel(null, "lab", 22));
        // Client b must see a's remote publish before it sets up a renderer for uid 11.
        await("the publish", () -> sender.has("publish 0") && receiver.has("remotePublish 11"));
        assertEquals(0, b.setupRemoteVideoRenderer(remote, 11, 0, false));
        await("the subscription", () -> receiver.has("subscribeVideo 11 0 0"));
        await("the video", () -> !preview.frames.isEmpty() && !remote.frames.isEmpty());
        // The remote frame still carries the clip's fill value after the send path.
        assertEquals(80, (int) remote.frames.get(0));
        await("the first frame", () -> receiver.has("firstFrameAvailable 11"));

        // The sender's microphone reaches the receiver.
        List<Long> heard = new CopyOnWriteArrayList<>();
        // This callback is invoked with the sender's uid for each remote audio frame. Client a's
        // audio comes from the microphone source that NRtcTesting installs.
        assertTrue(b.registerRemoteAudioCallBack(11, (uid, frame) -> heard.add(uid)));
        await("the audio", () -> !heard.isEmpty());

        String tone = AudioEngineTest.wav(folder, 200, (short) 1000).getPath();
        // Mixing plays the generated WAV once. The await below looks for a progress report and
        // device event 3104.
        assertEquals(0, a.startAudioMixing(tone, false, false, 1, 1f));
        await("the mixed music's end", () -> sender.has("mixingProgress ") && sender.has("device 3104"));
        // An effect as the device's decoder gives it: 0.2 s of silence.
        File effect = folder.newFile("effect.aac");
        // Describes 16 kHz mono audio lasting 200 000 µs. The 6400 zero bytes are exactly 0.2 s of
        // 16-bit samples (16000 * 2 * 0.2), and the decoder copies each input buffer straight to
        // its output.
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 16000, 1);
        format.setLong(MediaFormat.KEY_DURATION, 200_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(effect.getPath()), format, new byte[6400]);
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(3200, 3200, (in, out) -> out.put(in)));
        a.preloadAudioEffect(3, effect.getPath());
        await("the effect's preload", () -> sender.has("effectPreload 3 3201"));
        // The effect is played only after its preload event has been seen.
        assertEquals(0, a.playAudioEffect(3, 1, true, 1f));
        await("the effect's end", () -> sender.has("effectPlay 3 3205"));

        assertEquals(0, b.takeSnapshot(11));
        await("the snapshot", () -> receiver.has("snapshot 11 true"));
        // Each of these setters returns 0, and its getter reflects the new state at once.
        assertEquals(0, a.muteLocalAudioStream(true));
        assertTrue(a.localAudioStreamMuted());
        assertEquals(0, a.muteLocalVideoStream(true));
        assertTrue(a.localVideoStreamMuted());
        assertEquals(0, a.setSpeaker(true));
        assertTrue(a.speakerEnabled());
        // Subscriptions are the engine's own while it subscribes automatically.
        assertEquals(-500, b.unsubscribeVideo(11));

        // Recording is started and then stopped, and each step is reported through a callback that
        // carries the file path.
        assertEquals(0, a.startAudioRecording());
        await("the recording", () -> sender.has("audioRecordingStart "));
        assertEquals(0, a.stopAudioRecording());
        await("the recording's end", () -> sender.has("audioRecordingCompletion "));

        NRtcParameters parameters = new NRtcParameters();
        // Encoder mode and frame rate can be changed while in the channel, and getParameter
        // returns the new mode.
        parameters.setString(NRtcParameters.KEY_VIDEO_ENCODER_MODE, NRtcConstants.MediaCodecMode.MEDIA_CODEC_SOFTWARE);
        parameters.setInteger(NRtcParameters.KEY_VIDEO_FRAME_RATE, 10);
        a.setParameters(parameters);
        assertEquals(NRtcConstants.MediaCodecMode.MEDIA_CODEC_SOFTWARE, a.getParameter(NRtcParameters.KEY_VIDEO_ENCODER_MODE));
        // A key that only applies before the join is refused in the channel.
        NRtcParameters highQuality = new NRtcParameters();
        highQuality.setBoolean(NRtcParameters.KEY_AUDIO_HIGH_QUALITY, false);
        assertThrows(IllegalArgumentException.class, () -> a.setParameters(highQuality));
        // The refusal happens only as an exception; no error event is recorded.
        assertFalse(sender.has("error"));

        // Video turned on again subscribes again; an audience unpublishes.
        int subscriptions = receiver.count("subscribeVideo 11 0 0");
        assertEquals(0, b.disableVideo());
        assertEquals(0, b.enableVideo());
        await("the new subscription", () -> receiver.count("subscribeVideo 11 0 0") > subscriptions);
        // Turning a into an audience member withdraws its video, and both sides report it.
        assertEquals(0, a.setRole(NRtcConstants.UserRole.AUDIENCE));
        await("the unpublish", () -> sender.has("unpublish 0") && receiver.has("remoteUnpublish 11"));
    }
}

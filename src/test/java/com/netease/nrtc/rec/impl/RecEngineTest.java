/*
 * Records a call end to end through RecEngine over running audio and video engines. setUp starts a
 * ReportServer, creates and starts the AudioEngine, then creates the VideoEngine; tearDown
 * disposes them in reverse order. The test binds the recorder through a RecordController, starts
 * the call's audio recording and user 0's audio-video recording, then feeds external PCM and a
 * one-frame Y4M clip until both files have data. Start and completion callbacks are checked along
 * with the output files. Audio recordings report a bare path, while AV recordings prefix it with
 * the uid.
 */
package com.netease.nrtc.rec.impl;

import static com.netease.nrtc.NRtcTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netease.nrtc.NrtcReport;
import com.netease.nrtc.rec.Recorder;
import com.netease.nrtc.sdk.video.VideoCapturerFactory;
import com.netease.nrtc.video.engine.VideoCodecSelector;
import com.netease.nrtc.video.engine.VideoEngine;
import com.netease.nrtc.video.engine.VideoEngineTest;
import com.netease.nrtc.voice.AudioEngine;
import com.netease.nrtc.voice.AudioEngineTest;
import com.netease.nrtc.voice.encoder.AudioConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class RecEngineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    ReportServer reports;
    AudioEngine audio;
    VideoEngine video;

    @Before
    public void startEngines() throws Exception {
        // The report server has to be up before the engines are created, and it is closed last,
        // after NrtcReport is released.
        reports = AudioEngineTest.startReports(folder);
        VideoCodecSelector.init();
        audio = new AudioEngine(RuntimeEnvironment.getApplication(), new AudioEngineTest.Bridge(), new AudioEngineTest.Events(),
                folder.newFolder().getPath());
        assertTrue(audio.start());
        video = new VideoEngine(RuntimeEnvironment.getApplication(), new VideoEngineTest.Bridge(), new VideoEngineTest.Events());
        assertTrue(video.create());
    }

    @After
    public void stopEngines() {
        video.dispose();
        audio.dispose();
        NrtcReport.release();
        reports.close();
    }

    @Test
    public void recordsTheCallsAudioAndAUsersAudioAndVideo() throws Exception {
        // Callbacks may arrive on engine threads while the test thread polls, hence copy-on-write
        // lists.
        List<String> started = new CopyOnWriteArrayList<>();
        List<String> completed = new CopyOnWriteArrayList<>();
        Recorder.RecordListener listener = new Recorder.RecordListener() {
            @Override
            public void onAudioRecordingCompletion(String path) {
                completed.add(path);
            }

            @Override
            public void onAudioRecordingStart(String path) {
                started.add(path);
            }

            @Override
            public void onAvRecordingCompletion(long uid, String path) {
                completed.add(uid + " " + path);
            }

            @Override
            public void onAvRecordingStart(long uid, String path) {
                started.add(uid + " " + path);
            }

            @Override
            public void onLowStorage(long freeBytes) {
            }
        };
        // As the engine binds a recorder: the call's mix (-1), or a user's audio and video.
        Recorder.RecordController controller = new Recorder.RecordController() {
            @Override
            public boolean setUserRecording(long uid, long handle) {
                return audio.bindUserChannel(uid, handle) && video.registerAvRecording(uid, handle);
            }

            @Override
            public boolean setAudioRecording(long handle) {
                return audio.bindUserChannel(-1, handle);
            }
        };
        RecEngine recorder = new RecEngine();
        File dir = folder.newFolder("rec");
        // Recordings go into the "rec" folder: audio.wav for the call mix and <uid>.mp4 for each
        // user.
        assertTrue(recorder.init(controller, listener, dir.getPath()));
        assertTrue(recorder.startAudioRecording());
        // uid 0 is recorded, which is why the test waits for 0.mp4.
        assertTrue(recorder.startAvRecording(0));

        // Switches the audio engine to the external source, which the sendAudioFrame calls below
        // feed.
        assertTrue(audio.setExternalAudioSource(true));
        assertTrue(audio.startCapture(1, AudioConfig.create(4, 20, false, false)));
        video.setLocalChannel(5L);
        video.setCropModeWithEvent(true, 0);
        video.startSending();
        video.setFilterEnabled(true);
        assertEquals(0, video.setupCapturer(VideoCapturerFactory.createFileVideoCapturer(y4m().getPath())));
        // The preview size and frame rate match the clip's 32x16 at 15 fps written by y4m.
        video.startPreview(32, 16, 32, 16, 15);
        // 160 samples of one 2-byte channel take 320 bytes, which is 10 ms at 16000 Hz.
        byte[] pcm = new byte[320];
        // The user's file is opened at the first key frame but written only once the user's next
        // audio frame has added its audio track, so wait for data in it, not for its start.
        await("the recordings started", () -> {
            // One frame is sent per poll, so audio keeps flowing until the mp4 has its audio track
            // and data.
            audio.sendAudioFrame(pcm, 160, 16000, 1, 2, false);
            return started.size() == 2 && new File(dir, "0.mp4").length() > 0;
        });
        assertTrue(started.contains(new File(dir, "audio.wav").getPath()));
        assertTrue(started.contains("0 " + new File(dir, "0.mp4").getPath()));

        assertTrue(recorder.stopAudioRecording());
        assertTrue(recorder.stopAvRecording(0));
        // Both completions are already in the list when the stop calls return.
        assertEquals(2, completed.size());
        byte[] wav = Files.readAllBytes(new File(dir, "audio.wav").toPath());
        assertEquals("RIFF", new String(wav, 0, 4));
        // A WAV header is 44 bytes, so a longer file holds recorded samples.
        assertTrue(wav.length > 44);
        assertTrue(new File(dir, "0.mp4").length() > 0);
        video.stopPreview();
        audio.stop();
        recorder.dispose2();
    }

    private File y4m() throws Exception {
        // One 4:2:0 frame of 32x16 takes 512 luma bytes plus two 128-byte chroma planes, 768 bytes
        // in all.
        byte[] frame = new byte[32 * 16 * 3 / 2];
        // The Y4M header declares 32x16, 15 fps, progressive, square pixels and 4:2:0 chroma,
        // followed by the marker of the single frame.
        byte[] header = "YUV4MPEG2 W32 H16 F15:1 Ip A1:1 C420\nFRAME\n".getBytes();
        byte[] file = new byte[header.length + frame.length];
        System.arraycopy(header, 0, file, 0, header.length);
        File out = folder.newFile("clip.y4m");
        Files.write(out.toPath(), file);
        return out;
    }
}

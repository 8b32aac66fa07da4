/*
 * Drives the voice engine end to end under Robolectric. Before each test, the native libraries are
 * loaded and reporting starts against a local report server. An AudioEngine is then built whose
 * frame bridge supplies a remote user's constant frames and records the sent ones, and whose
 * listener records events by kind; teardown disposes the engine before releasing reports. One test
 * covers pushed and microphone capture, remote playout and wired-headset routing. The other covers
 * music mixing from a generated WAV file and effects decoded through shadow MediaExtractor and
 * MediaCodec.
 */
package com.netease.nrtc.voice;

import static com.netease.nrtc.NRtcTesting.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.Looper;

import com.netease.nrtc.NrtcReport;
import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.engine.impl.NativeFrameBridge;
import com.netease.nrtc.engine.rawapi.RtcServerAddresses;
import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.voice.device.audio.AudioDeviceManager;
import com.netease.nrtc.voice.effect.AudioEffectLoader;
import com.netease.nrtc.voice.encoder.AudioConfig;
import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;
import com.netease.yunxin.base.utils.jni.LibraryUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import standin.ReportServer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The engine's frame source: hands out a remote user's frames and keeps the sent ones. */
    public static class Bridge implements NativeFrameBridge {
        /**
         * Filled through fillAudioFrame, which the engine calls, and polled by the test's await
         * calls, hence a copy-on-write list.
         */
        final List<short[]> sent = new CopyOnWriteArrayList<>();
        /**
         * The value of every sample in a remote frame; the playout check expects 1000 at sample
         * 80.
         */
        short remoteSample = 1000;

        @Override
        public void pushVideoFrame(byte[] data, int width, int height, int stride, int rotation, int format) {
        }

        @Override
        public WrappedNativeAudioFrame obtainAudioFrame(long uid, int channels) {
            WrappedNativeAudioFrame frame = WrappedNativeAudioFrame.obtain();
            ByteBuffer data = frame.getData().order(ByteOrder.nativeOrder());
            // Each remote frame is 160 mono samples at 16 kHz, which is 10 ms. The absolute puts
            // in native byte order leave the buffer's position unchanged.
            for (int i = 0; i < 160; i++) {
                data.putShort(i * 2, remoteSample);
            }
            frame.setNumChannels(1);
            frame.setSampleRateHz(16000);
            frame.setSamplesPerChannel(160);
            return frame;
        }

        @Override
        public int fillAudioFrame(long uid, WrappedNativeAudioFrame frame) {
            // Copies the frame's samples into sent, which the capture checks compare against what
            // was pushed or recorded.
            sent.add(samples(frame.getData(), frame.getSamplesPerChannel()));
            return 0;
        }
    }

    /** Events of the voice engine, by code. */
    public static class Events implements AudioEventListener {
        final List<Integer> deviceEvents = new CopyOnWriteArrayList<>();
        final List<Integer> mixingEvents = new CopyOnWriteArrayList<>();
        final List<Long> mixingPositions = new CopyOnWriteArrayList<>();
        /**
         * Each entry is {id, event, flag}, with flag 0 from onAudioEvent and 1 from onAudioStatus;
         * hasEffectEvent matches on all three.
         */
        final List<int[]> effectEvents = new CopyOnWriteArrayList<>();

        @Override
        public void onAudioMessage(int event, String message) {
            deviceEvents.add(event);
        }

        @Override
        public void onAudioEvent(int id, int event) {
            effectEvents.add(new int[]{id, event, 0});
        }

        @Override
        public void onAudioStateChanged(int event) {
            mixingEvents.add(event);
        }

        @Override
        public void onAudioStatus(int id, int event) {
            effectEvents.add(new int[]{id, event, 1});
        }

        @Override
        public void onChannelInfo(int count, long[] uids, int[] volumes, int total) {
        }

        @Override
        public boolean onPlaybackFrame(AudioFrame frame) {
            return true;
        }

        @Override
        public void onMixingUpdated(AudioMixing state) {
            mixingPositions.add(state.getCurrentMs());
        }

        @Override
        public void onDeviceModuleInitializeResult(boolean initialized) {
        }
    }

    static short[] samples(ByteBuffer data, int count) {
        // Reads through a duplicate so the caller's buffer keeps its position and byte order. The
        // absolute getShort at i * 2 takes count 16-bit samples from the start; for example, count
        // 160 reads bytes 0 to 319.
        ByteBuffer in = data.duplicate().order(ByteOrder.nativeOrder());
        short[] out = new short[count];
        for (int i = 0; i < count; i++) {
            out[i] = in.getShort(i * 2);
        }
        return out;
    }

    /** Loads the engine's libraries and starts its reports, sent to a new report server. */
    public static ReportServer startReports(TemporaryFolder folder) throws Exception {
        assertTrue(LibraryUtils.loadLibrary("yxbase"));
        assertTrue(LibraryUtils.loadLibrary("nrtc_sdk"));
        // Sets the static application context before NrtcReport.init runs, and before startEngine
        // builds any engine.
        EngineConfig2.appContext = RuntimeEnvironment.getApplication();
        ReportServer reports = new ReportServer();
        RtcServerAddresses addresses = new RtcServerAddresses();
        addresses.reportServer = reports.url();
        // Reports go to the local server's address, and the report module is given a fresh
        // temporary folder.
        NrtcReport.init(RuntimeEnvironment.getApplication(), "key", addresses, folder.newFolder().getPath());
        return reports;
    }

    Bridge bridge = new Bridge();
    Events events = new Events();
    AudioEngine engine;

    ReportServer reports;

    @Before
    public void startEngine() throws Exception {
        reports = startReports(folder);
        engine = new AudioEngine(RuntimeEnvironment.getApplication(), bridge, events, folder.getRoot().getPath());
        assertTrue(engine.start());
    }

    @After
    public void disposeEngine() {
        engine.dispose();
        // Clears the shadow microphone source so that a later test's recording does not read the
        // 7s set here.
        ShadowAudioRecord.clearSource();
        // The report module is released only after the engine is disposed, and the server is
        // closed last.
        NrtcReport.release();
        reports.close();
    }

    @Test
    public void capturesSendsPlaysOutAndRoutes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioConfig opus = AudioConfig.create(4, 20, false, false);

        // Pushed PCM (external source) is sent as it was given.
        assertTrue(engine.setExternalAudioSource(true));
        assertTrue(engine.startCapture(1, opus));
        short[] ramp = new short[160];
        // Each sample is written low byte first, so the 320 bytes carry 160 samples, or 10 ms at
        // 16 kHz. The ramp values run from 0 to 1590, which fits in a short.
        byte[] pcm = new byte[320];
        for (int i = 0; i < 160; i++) {
            ramp[i] = (short) (i * 10);
            pcm[2 * i] = (byte) (ramp[i] & 0xff);
            pcm[2 * i + 1] = (byte) (ramp[i] >> 8);
        }
        for (int i = 0; i < 10; i++) {
            // Pushes the same 10 ms frame ten times, 100 ms in all, with counts matching the
            // 320-byte buffer.
            assertEquals(0, engine.sendAudioFrame(pcm, 160, 16000, 1, 2, false));
        }
        await("the sent audio", () -> !bridge.sent.isEmpty());
        // samples() reads in native order while pcm is little-endian, so this match relies on a
        // little-endian host.
        assertArrayEquals(ramp, bridge.sent.get(0));
        assertTrue(engine.stop());

        // The microphone (AudioRecord) is sent once capture starts without the external source.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Each 16-bit sample gets the bytes 7 and 0, the value 7 in little-endian order,
                // so a sent frame starting with 7 came from this source.
                for (int i = offset; i < offset + size; i += 2) {
                    data[i] = 7;
                    data[i + 1] = 0;
                }
                return size;
            }
        });
        engine.setExternalAudioSource(false);
        bridge.sent.clear();
        assertTrue(engine.startCapture(0, opus));
        // Only the latest sent frame is checked, so earlier frames need not start with 7.
        await("the captured audio sent",
                () -> !bridge.sent.isEmpty() && bridge.sent.get(bridge.sent.size() - 1)[0] == 7);
        assertTrue(events.deviceEvents.contains(5));

        // A remote user's frames are mixed and played out.
        List<short[]> played = new CopyOnWriteArrayList<>();
        List<Integer> tracked = new CopyOnWriteArrayList<>();
        // The listener sees every write to a shadow AudioTrack; the recorded lengths only show
        // that playout reached the track.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> tracked.add(data.length));
        // User 9 is reset, unmuted and enabled before playout starts, and the bridge supplies its
        // frames.
        engine.resetRemoteStream(9L);
        assertTrue(engine.unmuteRemoteUser(9L));
        assertTrue(engine.enableRemoteStream(9L));
        assertTrue(engine.setPlayCallback(frame -> played.add(samples(frame.getData(), frame.getSamplesPerChannel()))));
        assertTrue(engine.startPlayout());
        await("the played and tracked audio", () -> !played.isEmpty() && !tracked.isEmpty());
        // Sample 80, in the middle of the 160-sample frame, equals the bridge's remoteSample of
        // 1000.
        assertEquals(1000, played.get(played.size() - 1)[80]);
        assertTrue(engine.isRemoteAudioActive(9L));
        long[] active = new long[4];
        // fillActiveUids writes the active ids into the array and returns their count, which here
        // is one: uid 9.
        assertEquals(1, engine.fillActiveUids(active));
        assertEquals(9L, active[0]);
        assertTrue(engine.stopPlayout(9L));
        assertFalse(engine.isRemoteAudioActive(9L));
        assertTrue(engine.stop());

        // Output follows the wired headset: speaker, then the headset, then the speaker again.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        List<Integer> routes = new ArrayList<>();
        AudioDeviceManager devices = AudioDeviceManager.create(app);
        // The lambda records each newly selected device; its last entry is checked after the
        // headset is removed.
        devices.start(0, false, (selected, previous, available, forced) -> routes.add(selected));
        assertEquals(0, devices.getSelectedAudioDevice());
        assertTrue(audio.isSpeakerphoneOn());
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Idling the main looper delivers the sticky broadcast to the device manager before the
        // selection is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, devices.getSelectedAudioDevice());
        assertFalse(audio.isSpeakerphoneOn());
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, devices.getSelectedAudioDevice());
        assertEquals(0, (int) routes.get(routes.size() - 1));
        devices.stop();
    }

    /** A 16 kHz mono 16-bit WAV file of `ms` milliseconds of a constant sample. */
    public static File wav(TemporaryFolder folder, int ms, short sample) throws Exception {
        // At 16 kHz there are 16 samples per millisecond. So 400 ms gives 6400 samples, 12800 data
        // bytes and, with the 44-byte header, a 12844-byte file.
        int samples = 16 * ms;
        ByteBuffer data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Canonical little-endian WAV header. It gives a RIFF size of 36 plus the data size, then
        // a 16-byte fmt chunk with PCM format 1, one channel and 16000 Hz. The byte rate is 32000
        // (16000 × 2), block align is 2 and samples are 16 bits, followed by the data chunk size.
        data.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            data.putShort(sample);
        }
        File file = folder.newFile();
        Files.write(file.toPath(), data.array());
        return file;
    }

    @Test
    public void mixesMusicAndDecodesCachesPlaysAndUnloadsEffects() throws Exception {
        // With nothing mixing yet, seeking is refused with -1.
        assertEquals(-1, engine.setAudioMixingPosition(100));
        // The file is 400 ms long, so every reported position must be at most 400. The mixing
        // state events begin with 1 and the test waits for 4.
        assertEquals(0, engine.startMixing(wav(folder, 400, (short) 300).getPath(), true, false, 1, 1f));
        assertEquals(1, (int) events.mixingEvents.get(0));
        await("the mixing end", () -> events.mixingEvents.contains(4));
        assertFalse(events.mixingPositions.isEmpty());
        assertTrue(events.mixingPositions.get(events.mixingPositions.size() - 1) <= 400);
        // A zero-byte file is rejected with -1.
        assertEquals(-1, engine.startMixing(folder.newFile().getPath(), true, false, 1, 1f));

        File effect = folder.newFile("effect.aac");
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 16000, 1);
        // KEY_DURATION is in microseconds, so this is 200 ms. The 6400 zero bytes are 200 ms of
        // 16-bit mono at 16 kHz (16000 × 2 × 0.2).
        format.setLong(MediaFormat.KEY_DURATION, 200_000L);
        byte[] pcm = new byte[6400];
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(effect.getPath()), format, pcm);
        // The shadow decoder has 3200-byte buffers and copies each input buffer to its output
        // unchanged.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(3200, 3200, (in, out) -> out.put(in)));
        AudioEffectLoader loader = AudioEffectLoader.create(events);
        assertEquals(0, engine.setAudioEffectLoader(loader));
        loader.preload(1, effect.getPath());
        // Preload results arrive through onAudioStatus (flag 1), and play events through
        // onAudioEvent (flag 0).
        await("the effect preloaded", () -> hasEffectEvent(1, 3201, 1));
        assertEquals(0, engine.playAudioEffect(1, 1, false, 1f));
        await("the effect played", () -> hasEffectEvent(1, 3205, 0));
        // Preloading id 1 again with an empty path makes the next play of id 1 fail with -1.
        loader.preload(1, "");
        assertEquals(-1, engine.playAudioEffect(1, 1, false, 1f));
        loader.preload(2, "");
        // This is checked without waiting, so the status for id 2 must be recorded before preload
        // returns.
        assertTrue(hasEffectEvent(2, 3204, 1));
        loader.release();
    }

    private boolean hasEffectEvent(int id, int event, int preload) {
        for (int[] e : events.effectEvents) {
            if (e[0] == id && e[1] == event && e[2] == preload) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Checks two audio paths of the RTC SDK between two clients in one channel on the test rig. The
 * first is music mixed into the sender's stream, which the receiver hears and progress events
 * report. The second is local recording over two calls in a row. The loudness of the frames the
 * receiver gets tells music from microphone. The event lists in NRtcTesting.Events tell progress,
 * joins and recording files.
 */
package com.netease.nrtc;

import static com.netease.nrtc.NRtcTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioTrack;

import com.netease.nrtc.sdk.NRtcEx;
import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.voice.AudioEngineTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class NRtcAudioTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public final NRtcTesting testing = new NRtcTesting();

    /**
     * Waits by polling await until the wall clock passes now plus ms.
     */
    private static void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        await("a pause", () -> System.currentTimeMillis() > end);
    }

    /** The loudest sample of a frame of 16-bit PCM. */
    private static int loudest(AudioFrame frame) {
        // duplicate leaves the frame's own buffer position untouched, and samples are read in
        // native byte order.
        ByteBuffer data = frame.getData().duplicate().order(ByteOrder.nativeOrder());
        int max = 0;
        for (int i = 0; i < frame.getSamplesPerChannel() * frame.getChannels(); i++) {
            // Absolute reads at byte i*2 for each of samplesPerChannel times channels samples;
            // Math.abs works on the int the short widens to, so -32768 gives 32768.
            max = Math.max(max, Math.abs(data.getShort(i * 2)));
        }
        return max;
    }

    @Test
    public void pausedMusicStandsStillForBothSidesAndGoesOnWhenResumed() throws Exception {
        testing.rtc.addChannel("choir", null);
        NRtcTesting.Events sender = new NRtcTesting.Events();
        NRtcEx a = testing.create(sender, false);
        NRtcTesting.Events receiver = new NRtcTesting.Events();
        NRtcEx b = testing.create(receiver, false);
        assertEquals(0, a.joinChannel(null, "choir", 11));
        assertEquals(0, b.joinChannel(null, "choir", 22));
        await("the call", () -> receiver.has("userJoined 11"));
        AtomicInteger heard = new AtomicInteger();
        // The callback stores the loudest sample of each frame from uid 11, so heard holds the
        // peak of the latest frame.
        assertTrue(b.registerRemoteAudioCallBack(11, (uid, frame) -> heard.set(loudest(frame))));
        // every sample of the music is 1000; the microphone stays below 100
        File music = AudioEngineTest.wav(folder, 3000, (short) 1000);

        assertEquals(0, a.startAudioMixing(music.getPath(), false, false, 1, 1f));
        // 500 sits between the microphone's under 100 and the music's 1000, so crossing it means
        // the music is being heard.
        await("the music", () -> heard.get() >= 500 && sender.has("mixingProgress "));
        assertEquals(0, a.pauseAudioMixing());
        await("the music's pause", () -> heard.get() < 500);
        // The last progress event is kept; after 700 ms it must not have moved, and the sound must
        // stay quiet.
        String paused = sender.last("mixingProgress ");
        pause(700);
        assertEquals(paused, sender.last("mixingProgress "));
        assertTrue(heard.get() < 500);

        assertEquals(0, a.resumeAudioMixing());
        // Resumed music must be loud again and must report progress past the paused value.
        await("the music again", () -> heard.get() >= 500 && !paused.equals(sender.last("mixingProgress ")));
    }

    @Test
    public void aSecondCallRecordsAndPlaysOutAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A concurrent set, since the audio listener may add tracks from a thread other than the
        // test's.
        Set<AudioTrack> tracks = ConcurrentHashMap.newKeySet();
        // Records each AudioTrack that is given data to play.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> tracks.add(track));
        testing.rtc.addChannel("lab", null);
        NRtcTesting.Events events = new NRtcTesting.Events();
        NRtcEx a = testing.create(events, true);
        NRtcEx b = testing.create(new NRtcTesting.Events(), true);
        assertEquals(0, b.joinChannel(null, "lab", 22));
        // calls numbers the loop's rounds; the event counts are cumulative, so round 2 waits for
        // the second join and the second recording.
        for (int call = 1; call <= 2; call++) {
            final int calls = call;
            // Snapshot of the tracks seen so far; the wait below needs a track that is not in it.
            Set<AudioTrack> before = new HashSet<>(tracks);
            assertEquals(0, a.joinChannel(null, "lab", 11));
            await("the call", () -> events.count("userJoined 22") == calls);
            // each call opens a track of its own on the device
            await("the playout", () -> !before.containsAll(tracks));

            assertEquals(0, a.startAudioRecording());
            await("the recording", () -> events.count("audioRecordingStart ") == calls);
            // The recording event's text after its prefix is the file path.
            File recorded = new File(events.last("audioRecordingStart ").substring("audioRecordingStart ".length()));
            pause(200);
            // Leaving the channel ends the recording, which the completion event confirms.
            assertEquals(0, a.leaveChannel());
            await("the recording's end", () -> events.count("audioRecordingCompletion ") == calls);
            // The file must hold more than 44 bytes, and it is deleted so each round checks its
            // own file.
            assertTrue(recorded.length() > 44);
            assertTrue(recorded.delete());
        }
    }
}

/*
 * A JUnit rule. Before a test it starts five servers on loopback and feeds the shadowed microphone
 * a generated signal; it also builds NRtc instances whose addresses all point at those servers.
 * Tests call create for each client, use await to run the main looper until a condition holds, and
 * read Events, which records every callback as a text line for prefix matching. After the test,
 * each created instance leaves its channel and is disposed; then the looper is drained, the
 * microphone source is cleared and the servers are closed, in that order.
 */
package com.netease.nrtc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.netease.nrtc.sdk.EngineConfig;
import com.netease.nrtc.sdk.NRtc;
import com.netease.nrtc.sdk.NRtcCallbackEx;
import com.netease.nrtc.sdk.NRtcEx;
import com.netease.nrtc.sdk.NRtcParameters;
import com.netease.nrtc.sdk.NRtcServerAddresses;
import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.CompatServer;
import standin.ReportServer;
import standin.RtcServer;
import standin.StatsServer;
import standin.UploadServer;

/**
 * A test's rule: the servers an NRtc talks to, started on loopback, and NRtc instances pointed at them.
 */
public class NRtcTesting extends ExternalResource {
    public RtcServer rtc;
    public ReportServer reports;
    public StatsServer stats;
    public CompatServer compat;
    public UploadServer uploads;
    /**
     * Holds every instance create made, so that after can leave and dispose each one. Its size
     * also numbers the log folders.
     */
    private final List<NRtc> created = new CopyOnWriteArrayList<>();

    @Override
    protected void before() throws Exception {
        rtc = new RtcServer();
        reports = new ReportServer();
        stats = new StatsServer();
        compat = new CompatServer();
        uploads = new UploadServer();
        // The device's microphone: a quiet tone, read at the pace a real one gives it (16-bit
        // mono at 16 kHz).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes each pair of bytes as one little-endian 16-bit sample: the low byte is i
                // % 64 and the high byte is 0. Because i steps by 2 from offset, samples stay
                // between 0 and 62. If size is odd, the trailing byte is left as it was.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i] = (byte) (i % 64);
                    data[i + 1] = 0;
                }
                try {
                    // Sleeping size/32 ms matches 16 kHz 16-bit mono, which produces 32 bytes per
                    // ms. A 640-byte read therefore sleeps 20 ms, the time a real device would
                    // take to fill it.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and still reports a full read of size bytes.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /**
     * Maps each NRtc address to one of the running servers. The statistics and function addresses
     * both go to the stats server.
     */
    public NRtcServerAddresses addresses() {
        NRtcServerAddresses addresses = new NRtcServerAddresses();
        addresses.channelServer = rtc.channelUrl();
        addresses.reLoginConfigServer = rtc.rejoinUrl();
        addresses.netDetectServer = rtc.detectUrl();
        addresses.roomServer = rtc.roomUrl();
        addresses.compatServer = compat.url();
        addresses.statisticsServer = stats.url();
        addresses.functionServer = stats.url();
        addresses.reportServer = reports.url();
        addresses.nosTokenServer = uploads.tokenUrl();
        addresses.nosLbsServer = uploads.lbsUrl();
        addresses.nosDefaultUploadSever = uploads.url();
        return addresses;
    }

    /**
     * An NRtc with its own log folder, in meeting mode when asked.
     */
    public NRtcEx create(Events events, boolean meeting) {
        // Using created.size() gives each instance in a test its own folder: nrtc-0, nrtc-1, and
        // so on.
        File logs = new File(RuntimeEnvironment.getApplication().getCacheDir(), "nrtc-" + created.size());
        NRtcEx nrtc = (NRtcEx) NRtc.create(RuntimeEnvironment.getApplication(), "app-key-1", logs.getPath(),
                new EngineConfig.Builder().serverAddresses(addresses()).build(), events);
        // Meeting mode is set through parameters straight after creation, before any join.
        if (meeting) {
            NRtcParameters parameters = new NRtcParameters();
            parameters.setBoolean(NRtcParameters.KEY_SESSION_MULTI_MODE, true);
            nrtc.setParameters(parameters);
        }
        created.add(nrtc);
        return nrtc;
    }

    /**
     * Runs the main looper, moving the clock on by 10 ms a round, until the condition holds; fails
     * after 10 s.
     */
    public static void await(String what, BooleanSupplier condition) {
        // The deadline is measured in wall-clock time, while idleFor advances the looper's own
        // clock. If each round took only its 5 ms sleep, 2000 rounds would fit in 10 s, which is
        // 20 s of looper time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before each round, so if it is already true the method
            // returns without running the looper.
            assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // The real sleep gives threads other than the main looper time to run between
                // rounds.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt is turned into an AssertionError, which fails the test.
                throw new AssertionError(e);
            }
        }
    }

    @Override
    protected void after() {
        // Each instance leaves and is disposed before the looper is idled. The looper is idled
        // before any server closes, so work still queued runs while the servers are up.
        for (NRtc nrtc : created) {
            nrtc.leaveChannel();
            nrtc.dispose();
        }
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAudioRecord.clearSource();
        rtc.close();
        reports.close();
        stats.close();
        compat.close();
        uploads.close();
    }

    /**
     * The callbacks an NRtc made, each as a line "name arg arg...".
     */
    public static class Events implements NRtcCallbackEx {
        /**
         * Lines are appended from whatever thread runs a callback. CopyOnWriteArrayList lets has,
         * count and last iterate while new lines arrive.
         */
        public final List<String> seen = new CopyOnWriteArrayList<>();
        /**
         * Hold the latest stats objects. They are volatile so that a test thread reads what a
         * callback thread last stored.
         */
        public volatile SessionStats lastStats;
        public volatile NetStats lastNetStats;

        void add(String event) {
            seen.add(event);
        }

        public boolean has(String prefix) {
            return count(prefix) > 0;
        }

        /**
         * Matches by prefix, so "joined " matches any channel id. A prefix such as "userJoined 1"
         * would also match "userJoined 11", so the trailing space or the full value matters.
         */
        public int count(String prefix) {
            int n = 0;
            for (String event : seen) {
                n += event.startsWith(prefix) ? 1 : 0;
            }
            return n;
        }

        /** The latest event with the prefix, or null. */
        public String last(String prefix) {
            String found = null;
            for (String event : seen) {
                if (event.startsWith(prefix)) {
                    found = event;
                }
            }
            return found;
        }

        @Override
        public void onError(int error, int event) {
            add("error " + error + " " + event);
        }

        @Override
        public void onConnectionTypeChanged(int type) {
            add("connectionType " + type);
        }

        @Override
        public void onVideoCapturerStarted(boolean success) {
            add("capturerStarted " + success);
        }

        @Override
        public void onVideoCapturerStopped() {
            add("capturerStopped");
        }

        @Override
        public void onAudioEffectPlayEvent(int effectId, int event) {
            add("effectPlay " + effectId + " " + event);
        }

        @Override
        public void onAudioEffectPreload(int effectId, int event) {
            add("effectPreload " + effectId + " " + event);
        }

        @Override
        public void onAudioMixingProgressUpdated(long position, long total) {
            add("mixingProgress " + position + " " + total);
        }

        @Override
        public void onUserEnableVideo(long uid, boolean on) {
            add("userEnableVideo " + uid + " " + on);
        }

        @Override
        public void onUserMuteVideo(long uid, boolean on) {
            add("userMuteVideo " + uid + " " + on);
        }

        @Override
        public void onDeviceEvent(int event, String desc) {
            add("device " + event + " " + desc);
        }

        @Override
        public void onAudioDeviceChanged(int current, Set available, boolean connected) {
            add("audioDevice " + current);
        }

        @Override
        public void onFirstVideoFrameAvailable(long uid) {
            add("firstFrameAvailable " + uid);
        }

        @Override
        public void onVideoFrameResolutionChanged(long uid, int width, int height, int rotate) {
            add("resolution " + uid + " " + width + "x" + height);
        }

        @Override
        public void onVideoFpsReported(long uid, int fps) {
            add("fps " + uid);
        }

        @Override
        public void onFirstVideoFrameRendered(long uid) {
            add("firstFrameRendered " + uid);
        }

        /**
         * The filter hooks return fixed values and record nothing: false for both video filters
         * and true for the audio filter.
         */
        @Override
        public boolean onVideoFrameFilter(com.netease.nrtc.sdk.video.VideoFrame frame,
                                          com.netease.nrtc.sdk.video.VideoFrame[] sources, VideoFilterParameter parameter) {
            return false;
        }

        @Override
        public boolean onVideoFrameFilter(VideoFrame frame, boolean mirror) {
            return false;
        }

        @Override
        public boolean onAudioFrameFilter(AudioFrame frame) {
            return true;
        }

        @Override
        public void onCallEstablished() {
            add("callEstablished");
        }

        @Override
        public void onJoinedChannel(long channelId, String file, String elapsed, int uid) {
            // Only the channel id is recorded, which lets the tests wait on "joined " without
            // knowing the id.
            add("joined " + channelId);
        }

        @Override
        public void onLeftChannel(SessionStats stats) {
            add("left");
        }

        @Override
        public void onUserJoined(long uid) {
            add("userJoined " + uid);
        }

        @Override
        public void onUserLeft(long uid, RtcStats stats, int reason) {
            add("userLeft " + uid + " " + reason);
        }

        @Override
        public void onNetworkQuality(long uid, int quality, NetStats stats) {
            // Stores the NetStats before adding the line, so a test that sees the line also finds
            // the stats.
            lastNetStats = stats;
            add("quality " + uid + " " + quality);
        }

        @Override
        public void onReportSpeaker(int count, long[] uids, int[] energies, int total) {
            add("speaker " + count);
        }

        @Override
        public void onSessionStats(SessionStats stats) {
            lastStats = stats;
            add("sessionStats");
        }

        @Override
        public void onUserMuteAudio(long uid, boolean on) {
            add("userMuteAudio " + uid + " " + on);
        }

        @Override
        public void onRemotePublishVideo(long uid, int[] types) {
            add("remotePublish " + uid);
        }

        @Override
        public void onRemoteUnpublishVideo(long uid) {
            add("remoteUnpublish " + uid);
        }

        @Override
        public void onLiveEvent(int event) {
            add("live " + event);
        }

        @Override
        public void onPublishVideoResult(int result) {
            add("publish " + result);
        }

        @Override
        public void onUnpublishVideoResult(int result) {
            add("unpublish " + result);
        }

        @Override
        public void onSubscribeAudioResult(int result) {
            add("subscribeAudio " + result);
        }

        @Override
        public void onUnsubscribeAudioResult(int result) {
            add("unsubscribeAudio " + result);
        }

        @Override
        public void onSubscribeVideoResult(long uid, int type, int result) {
            add("subscribeVideo " + uid + " " + type + " " + result);
        }

        @Override
        public void onUnsubscribeVideoResult(long uid, int type, int result) {
            add("unsubscribeVideo " + uid + " " + type + " " + result);
        }

        @Override
        public void onTakeSnapshotResult(long uid, boolean success, String file) {
            add("snapshot " + uid + " " + success);
        }

        @Override
        public void onLowStorageSpaceWarning(long size) {
            add("lowStorage");
        }

        @Override
        public void onAudioRecordingStart(String file) {
            add("audioRecordingStart " + file);
        }

        @Override
        public void onAudioRecordingCompletion(String file) {
            add("audioRecordingCompletion " + file);
        }

        @Override
        public void onAVRecordingStart(long uid, String file) {
            add("avRecordingStart " + uid);
        }

        @Override
        public void onAVRecordingCompletion(long uid, String file) {
            add("avRecordingCompletion " + uid);
        }
    }
}

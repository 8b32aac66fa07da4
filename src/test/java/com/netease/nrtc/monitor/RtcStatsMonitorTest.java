/*
 * Checks RtcStatsMonitor's sampling and upload cycle with a scripted StatsSource. setUp sets the
 * engine's app context, starts a StatsServer, creates a monitor for app key "key1" posting to it,
 * adds user 7 and starts the monitor. The monitor takes a sample every two seconds on its own
 * handler, calling back into the source, and posts a report through the upload thread after 30
 * samples or when stopped. The uploaded helper runs the upload looper and waits up to 5000 ms for
 * the posted JSON.
 */
package com.netease.nrtc.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.monitor.statistics.QosStrategy;
import com.netease.nrtc.monitor.statistics.SessionStatistics;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.stats.AVSyncStat;
import com.netease.nrtc.stats.AudioRxInfo;
import com.netease.nrtc.utility.SharedHandlerThread;
import com.netease.nrtc.utility.SubscribeList;
import com.netease.nrtc.video.engine.ReceiveStats;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;

import standin.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class RtcStatsMonitorTest {
    /** What the engine hands the monitor each sample: one remote user, 7, losing 1 of 20 packets. */
    static class Source implements RtcStatsMonitor.StatsSource {
        int samples;
        long received;
        SessionStats last;

        @Override
        public boolean isRunning() {
            return true;
        }

        @Override
        public int fillActiveUids(long[] outUids) {
            // Counts the samples taken, and always reports exactly one active user, 7.
            samples++;
            outUids[0] = 7;
            return 1;
        }

        @Override
        public void onSubscribe(SubscribeList subscribeList, boolean statsEnabled) {
            subscribeList.accept(7);
        }

        @Override
        public AudioRxInfo getAudioRxInfo(long uid) {
            // The counters only grow, by 20 packets and 1 gap per call. On the nth call, gap is n
            // and normal is 19n, and the report is expected to show 20 and 1 per sample.
            received += 20;
            AudioRxInfo info = AudioRxInfo.obtain();
            info.setGapPacketCount(received / 20);
            info.setNormalPacketCount(received - received / 20);
            info.setPlcPacketCount(0);
            info.setOutdataPacketCount(0);
            info.setFreezeSessionRate(0);
            return info;
        }

        @Override
        public void onCpuSample(QosStrategy.Builder builder) {
        }

        @Override
        public void onStatsBuilder(SessionStatistics.StatsBuilder builder) {
            // The channel id 9 set here comes back as the report's channel_id.
            builder.getAudioStats().setChannelId(9).setTurnIp("10.0.0.1");
        }

        @Override
        public void onSessionStats(SessionStats stats) {
            // Kept so that a test can read the session state sent when the monitor stops.
            last = stats;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public HashSet<Long> getSubscribedSet() {
            return new HashSet<>(Collections.singleton(7L));
        }

        @Override
        public ReceiveStats getVideoRawStats(long uid) {
            return null;
        }

        @Override
        public AVSyncStat getAvSyncStat(long uid) {
            return null;
        }
    }

    private final Source source = new Source();

    private StatsServer server;

    private RtcStatsMonitor monitor;

    @Before
    public void setUp() throws Exception {
        EngineConfig2.appContext = RuntimeEnvironment.getApplication();
        server = new StatsServer();
        // Posts to the local server under app key "key1", reading from the scripted source.
        monitor = new RtcStatsMonitor("key1", server.url(), source);
        monitor.addUser(7);
        monitor.start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Moves the clock through this monitor's own looper only: a monitor that another test left
     * running shares the clock.
     */
    private void secondsPass(int seconds) {
        for (int i = 0; i < seconds / 2; i++) {
            // Each step is one 2 s sampling period, so 60 seconds give 30 steps; an odd last
            // second is dropped.
            shadowOf(monitor.handler.getLooper()).idleFor(Duration.ofSeconds(2));
        }
    }

    private JSONObject uploaded() throws InterruptedException {
        shadowOf(SharedHandlerThread.getUploadThread().getHandler().getLooper()).idle();
        return server.take(5000);
    }

    @Test
    public void thirtySamplesTwoSecondsApartArePostedAsOneReport() throws Exception {
        // Thirty 2-second steps fill one report period of 30 samples, which is posted without a
        // stop.
        secondsPass(60);
        JSONObject report = uploaded();
        monitor.stop();

        assertEquals(30, source.samples);
        assertEquals(30, report.getInt("samples"));
        assertEquals(60, report.getInt("interval"));
        assertEquals("key1", report.getString("app_key"));
        assertEquals(9, report.getLong("channel_id"));
        JSONArray net = report.getJSONObject("rx").getJSONArray("net");
        assertEquals(30, net.length());
        assertEquals(7, net.getJSONObject(29).getJSONArray("uid").getLong(0));
        // At sample 30, the cumulative counts are 600 and 30, but the report carries 20 and 1, so
        // each entry holds per-sample differences.
        assertEquals(20, net.getJSONObject(29).getJSONArray("voice_count").getInt(0));
        assertEquals(1, net.getJSONObject(29).getJSONArray("voice_gap").getInt(0));
    }

    @Test
    public void stopPostsThePartialPeriodAndReportsTheSessionStopped() throws Exception {
        secondsPass(10);
        monitor.stop();
        // Stopping hands the source a final SessionStats whose sessionState is 2.
        assertEquals(2, source.last.sessionState);
        // Runs what stop left on the monitor's looper, which sends the partial report to the
        // upload thread.
        shadowOf(monitor.handler.getLooper()).idle();
        JSONObject report = uploaded();
        // Ten seconds gave 5 samples, so the early report covers a 10-second interval.
        assertEquals(5, report.getInt("samples"));
        assertEquals(10, report.getInt("interval"));
        assertTrue(report.getJSONObject("rx").getJSONArray("net").length() > 0);
    }
}

/*
 * Tests how ReportManager delivers events to a local report server under fake time. Setup builds a
 * manager for a fresh SDK type, maps three test event classes to trackers, and finds the manager's
 * report-thread looper so that time can be advanced on it. Each test adds events and reads what
 * the server received. The cases cover immediate and 60-second cyclic posting, retries with
 * growing backoff that stop after three, and log-file events that are zipped, uploaded and named
 * in the posted JSON.
 */
package com.netease.yunxin.report.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.netease.yunxin.nos.sdk.NosComponent;
import com.netease.yunxin.nos.sdk.NosFacade;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import standin.ReportServer;
import standin.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class ReportManagerTest {
    /** Sent by the immediate reporter under "deviceinfo". */
    static class NowEvent extends AbsEvent {
        final String name;

        NowEvent(String name) {
            this.name = name;
        }

        /**
         * reportClass picks which reporter sends the event; the subclass below overrides only
         * this.
         */
        @Override
        public Class reportClass() {
            return ImmediatelyEventReporter.class;
        }

        /**
         * The tracker's name is the key under event in the posted body, and this JSON is its
         * value.
         */
        @Override
        public JSONObject toJson() throws JSONException {
            return new JSONObject().put("name", name);
        }
    }

    /** Sent by the cyclic reporter under "login". */
    static class CycleEvent extends NowEvent {
        CycleEvent(String name) {
            super(name);
        }

        @Override
        public Class reportClass() {
            return CycleEventReporter.class;
        }
    }

    /** Carries a log file, sent under "crash". */
    static class LogEvent extends AbsFileEvent {
        final File log;

        LogEvent(File log) {
            this.log = log;
        }

        @Override
        public Class reportClass() {
            return ImmediatelyEventReporter.class;
        }

        /**
         * Added to the crash JSON beside the filename field that names the uploaded archive.
         */
        @Override
        protected void extraJson(JSONObject json) throws JSONException {
            json.put("log", log.getName());
        }

        /**
         * The files to zip and upload; here a single absolute path.
         */
        @Override
        protected List getOriginFiles() {
            return Collections.singletonList(log.getAbsolutePath());
        }
    }

    /**
     * The fake-time step used when polling for retries, and also the tolerance allowed past each
     * window's end.
     */
    private static final long STEP = 250;

    private final Context context = RuntimeEnvironment.getApplication();

    private ReportServer server;

    private ReportManager manager;

    private Looper reportLooper;

    @Before
    public void setUp() throws Exception {
        server = new ReportServer();
        // A new SDK type for each test keeps earlier tests' instances and report threads from
        // matching this one.
        String sdkType = "test" + System.nanoTime();
        ReportComponent component = new ReportComponent.Builder(context, "key1", sdkType, "1.0", "device1")
                .server(server.url()).build();
        manager = ReportManager.createInstance(sdkType, component);
        HashMap immediate = new HashMap<>();
        // Each tracker maps an event class to the name its events are posted under.
        immediate.put(NowEvent.class, new CommonTracker("deviceinfo"));
        immediate.put(LogEvent.class, new CommonTracker("crash"));
        manager.setupImmediatelyEventTrackers(immediate);
        HashMap cycle = new HashMap<>();
        cycle.put(CycleEvent.class, new CommonTracker("login"));
        manager.setupCycleEventTrackers(cycle);
        // Scans all shadow loopers for the thread named report_manager_ plus the SDK type;
        // reportAfter advances only that looper.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().startsWith("report_manager_" + sdkType)) {
                reportLooper = looper;
            }
        }
    }

    /** Runs the report thread's work that is due after ms more of (fake) time. */
    private ReportServer.Report reportAfter(long ms) throws InterruptedException {
        // idleFor moves the looper's fake clock forward and runs the tasks that fall due. take(0)
        // then returns the next received report, or, as the asserts show, null when none arrived.
        shadowOf(reportLooper).idleFor(Duration.ofMillis(ms));
        return server.take(0);
    }

    @After
    public void tearDown() {
        manager.release();
        server.close();
    }

    @Test
    public void immediateAndCycleEventsArePostedAsJson() throws Exception {
        manager.addEvent(new NowEvent("a"));
        // An immediate event is posted without any time passing, carrying the common block with
        // the device id and the event under its tracker name.
        ReportServer.Report report = reportAfter(0);
        assertEquals("key1", report.appKey);
        assertEquals("device1", report.body.getJSONObject("common").getString("device_id"));
        assertEquals("a", report.body.getJSONObject("event").getJSONObject("deviceinfo").getString("name"));

        manager.addEvent(new CycleEvent("b"));
        manager.addEvent(new CycleEvent("c"));
        // Cycle events are held back: nothing has arrived by 59 s, then both arrive in one login
        // array at 60 s.
        assertNull(reportAfter(59_000));
        report = reportAfter(1_000);
        assertEquals(2, report.body.getJSONObject("event").getJSONArray("login").length());
    }

    @Test
    public void failedPostIsRetriedWithBackoffThenGivenUp() throws Exception {
        server.setFailing(true);
        manager.addEvent(new NowEvent("lost"));
        // The first post fails but still reaches the server; each retry below is looked for in 250
        // ms steps.
        assertNotNull(reportAfter(0));
        // three retries, each after its backoff: 2.5-10 s, then 10-20 s, then 20-40 s
        long[][] windows = {{2500, 10000}, {10000, 20000}, {20000, 40000}};
        for (long[] window : windows) {
            long waited = 0;
            ReportServer.Report retry = null;
            // waited restarts at 0 for each window, so each backoff is measured from the previous
            // attempt. The loop stops at the first report, or once it passes the window's end.
            while (retry == null && waited <= window[1]) {
                waited += STEP;
                retry = reportAfter(STEP);
            }
            // Time moves in 250 ms steps, so a retry due at a window's upper bound can show up to
            // one step late.
            assertTrue("retry after " + waited, waited >= window[0] && waited < window[1] + STEP);
            assertEquals("lost", retry.body.getJSONObject("event").getJSONObject("deviceinfo").getString("name"));
        }
        // After the third retry the event is dropped: no report arrives in 200 s.
        assertNull(reportAfter(200_000));

        // A dropped event does not block later ones: with the server healthy again, a new event
        // posts at once.
        server.setFailing(false);
        manager.addEvent(new NowEvent("next"));
        JSONObject event = reportAfter(0).body.getJSONObject("event");
        assertEquals("next", event.getJSONObject("deviceinfo").getString("name"));
    }

    @Test
    public void fileEventIsZippedAndUploaded() throws Exception {
        // try-with-resources closes the upload server when the test ends.
        try (UploadServer uploads = new UploadServer()) {
            // The file event's upload goes through NosFacade, so the facade is pointed at this
            // server first.
            NosFacade.setupOnce(new NosComponent.Builder(context, "key1").tokenURL(uploads.tokenUrl())
                    .lbsLink(uploads.lbsUrl()).uploadDefaultLink(uploads.url()).build(), true);
            File log = new File(context.getCacheDir(), "engine.log");
            Files.write(log.toPath(), "line one\nline two\n".getBytes());

            manager.addEvent(new LogEvent(log));
            // The crash entry names the log, and under filename the uploaded object, which is read
            // back from the upload server.
            JSONObject crash = reportAfter(0).body.getJSONObject("event").getJSONObject("crash");
            assertEquals("engine.log", crash.getString("log"));
            byte[] zip = uploads.uploaded(crash.getString("filename"));
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
                // The archive's first entry holds the log under its own name, with its bytes
                // unchanged.
                ZipEntry entry = in.getNextEntry();
                assertEquals("engine.log", entry.getName());
                assertArrayEquals(Files.readAllBytes(log.toPath()), in.readAllBytes());
            }
        }
    }
}

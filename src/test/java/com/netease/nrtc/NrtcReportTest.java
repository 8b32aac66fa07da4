/*
 * Tests the report component on its own. setUp starts a report server and an upload server on
 * loopback and fills the static engine config. tearDown releases the component and turns crash
 * catching off. init starts reporting and finds, by thread name, the looper it created;
 * eventsAfter then advances only that looper's clock and takes the next report the server
 * received. One test sends one event of each kind and reads them back from the report body. The
 * other checks that the crash log and the log folder's file are zipped and uploaded only when
 * crash catching is on.
 */
package com.netease.nrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.engine.rawapi.RtcServerAddresses;
import com.netease.nrtc.firstsend.AudioStateEvent;
import com.netease.nrtc.report.apicall.ApiCallEvent;
import com.netease.nrtc.report.apicall.FunctionEventTracker;
import com.netease.nrtc.report.appinfo.AppInfoEvent;
import com.netease.nrtc.report.firstrecv.RecvFirstFrameEvent;
import com.netease.nrtc.report.firstrecv.RecvFirstPackageEvent;
import com.netease.nrtc.report.ipchange.PublicIpChangeEvent;
import com.netease.nrtc.report.stream.StreamChangeEvent;
import com.netease.nrtc.utility.CrashCatchPrefs;
import com.netease.yunxin.nos.sdk.NosComponent;
import com.netease.yunxin.nos.sdk.NosFacade;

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
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import standin.ReportServer;
import standin.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class NrtcReportTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private ReportServer server;

    private UploadServer uploads;

    private RtcServerAddresses addresses;

    private Looper reportLooper;

    @Before
    public void setUp() throws Exception {
        server = new ReportServer();
        uploads = new UploadServer();
        addresses = new RtcServerAddresses();
        addresses.reportServer = server.url();
        addresses.nosTokenServer = uploads.tokenUrl();
        addresses.nosLbsServer = uploads.lbsUrl();
        addresses.nosDefaultUploadSever = uploads.url();
        // These static fields outlive a single test, so setUp assigns them again before each one.
        EngineConfig2.appContext = context;
        EngineConfig2.appKey = "key1";
        EngineConfig2.sessionStartTime = 7;
        EngineConfig2.lastActiveTime = 9;
    }

    @After
    public void tearDown() {
        NrtcReport.release();
        // Turned off again so that a setting from one test doesn't carry over. The crash test
        // expects no upload before it enables crash catching itself.
        CrashCatchPrefs.setCrashCatchEnabled(context, false);
        uploads.close();
        server.close();
    }

    /**
     * Records the looper thread names that exist before init. The new looper whose name starts
     * with report_manager_nrtc_ is taken as the reporter's, so a looper left from an earlier init
     * is not picked up.
     */
    private void init(String logDir) {
        List<String> before = new ArrayList<>();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            before.add(looper.getThread().getName());
        }
        NrtcReport.init(context, "key1", addresses, logDir);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            String name = looper.getThread().getName();
            if (name.startsWith("report_manager_nrtc_") && !before.contains(name)) {
                reportLooper = looper;
            }
        }
    }

    /**
     * Advances the report looper by ms, then waits for one report: 2 s when ms is 0, otherwise 5
     * s. Returns that report's event object, or null if none arrived in time.
     */
    private JSONObject eventsAfter(long ms) throws Exception {
        shadowOf(reportLooper).idleFor(Duration.ofMillis(ms));
        ReportServer.Report report = server.take(ms == 0 ? 2000 : 5000);
        return report == null ? null : report.body.getJSONObject("event");
    }

    @Test
    public void engineEventsReachTheReportServer() throws Exception {
        init(context.getCacheDir().getAbsolutePath());
        NrtcReport.addEvent(new AppInfoEvent());
        // The app-info event is expected without moving the looper's clock at all.
        JSONObject device = eventsAfter(0).getJSONObject("deviceinfo");
        assertEquals("key1", device.getString("app_key"));
        assertTrue(device.getString("compat_id").contains("#"));

        NrtcReport.addEvent(new PublicIpChangeEvent(9, "10.0.0.2"));
        NrtcReport.addEvent(new StreamChangeEvent(true, 1));
        NrtcReport.addEvent(new AudioStateEvent(0));
        NrtcReport.addEvent(new RecvFirstFrameEvent(9, 8, 1));
        NrtcReport.addEvent(new RecvFirstPackageEvent("9", "8", 0));
        NrtcReport.addEvent(new ApiCallEvent(FunctionEventTracker.setSpeaker, true));
        // The remaining six events are expected together in one report once the looper has moved
        // on 60 s. They arrive grouped into arrays by kind.
        JSONObject events = eventsAfter(60_000);
        assertEquals("10.0.0.2", events.getJSONArray("ipChange").getJSONObject(0).getString("ip"));
        assertEquals(1, events.getJSONArray("changeStream").getJSONObject(0).getInt("enable"));
        assertEquals("7", events.getJSONArray("sendFirstPackage").getJSONObject(0).getString("uid"));
        assertEquals("8", events.getJSONArray("recvFirstFrame").getJSONObject(0).getString("uid"));
        assertEquals(0, events.getJSONArray("recvFirstPackage").getJSONObject(0).getInt("type"));
        assertEquals("set_speaker", events.getJSONArray("function").getJSONObject(0).getString("name"));
    }

    @Test
    public void crashLogsOfTheLastRunAreUploadedOnlyWhenCrashCatchIsOn() throws Exception {
        // Sets up the upload client against the upload server before init.
        NosFacade.setupOnce(new NosComponent.Builder(context, "key1").tokenURL(uploads.tokenUrl())
                .lbsLink(uploads.lbsUrl()).uploadDefaultLink(uploads.url()).build(), true);
        File crashDir = context.getExternalFilesDir("nrtc_crash");
        crashDir.mkdirs();
        // The crash id is the part of the file name before the first underscore: abc123.
        Files.write(new File(crashDir, "abc123_v3201_crash.log").toPath(), "stack".getBytes("UTF-8"));
        File logDir = new File(context.getCacheDir(), "logs");
        logDir.mkdirs();
        Files.write(new File(logDir, "engine.log").toPath(), "log".getBytes("UTF-8"));

        init(logDir.getAbsolutePath());
        // Crash catching is still off here, so no report is expected within 2 s.
        assertNull(eventsAfter(0));
        NrtcReport.release();

        // Init runs a second time after release, now with crash catching on.
        CrashCatchPrefs.setCrashCatchEnabled(context, true);
        init(logDir.getAbsolutePath());
        JSONObject crash = eventsAfter(0).getJSONObject("crash");
        assertEquals("abc123", crash.getJSONArray("id").getString(0));
        List<String> names = new ArrayList<>();
        // The report's filename names the uploaded zip. The zip should hold exactly two entries:
        // the crash log and engine.log from the log folder.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(uploads.uploaded(crash.getString("filename"))))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        assertEquals(2, names.size());
        assertTrue(names.contains("abc123_v3201_crash.log") && names.contains("engine.log"));
    }
}

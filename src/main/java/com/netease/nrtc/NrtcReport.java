/*
 * Static facade that wires up the file upload component, the event reporting manager and the crash
 * handler for the engine. init must run before addEvent, setSessionId or release, since those
 * dereference reportManager, which is null until init assigns it. Event classes are registered
 * with the manager in two groups, immediate and cycle trackers, each tracker carrying a category
 * label or a dedicated tracker class. Both components send their logs back through logByLevel into
 * Trace.
 */
package com.netease.nrtc;

import android.content.Context;
import android.util.Log;

import com.netease.nrtc.device.DeviceUtils;
import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.engine.rawapi.RtcServerAddresses;
import com.netease.nrtc.report.apicall.ApiCallEvent;
import com.netease.nrtc.report.apicall.FunctionEventTracker;
import com.netease.nrtc.report.apm.ApmStatsEvent;
import com.netease.nrtc.report.appinfo.AppInfoEvent;
import com.netease.nrtc.report.logfile.LogFileEvent;
import com.netease.nrtc.firstsend.AudioStateEvent;
import com.netease.nrtc.firstsend.SendFirstPackageTracker;
import com.netease.nrtc.report.crash.CrashFileEvent;
import com.netease.nrtc.report.crash.CrashHandler;
import com.netease.nrtc.report.reason.ReasonEvent;
import com.netease.nrtc.report.filerate.FileRateEvent;
import com.netease.nrtc.report.firstrecv.RecvFirstFrameEvent;
import com.netease.nrtc.firstrecv.RecvFirstFrameTracker;
import com.netease.nrtc.report.firstrecv.RecvFirstPackageEvent;
import com.netease.nrtc.firstrecv.RecvFirstPackageTracker;
import com.netease.nrtc.report.ipchange.IpChangeEventTracker;
import com.netease.nrtc.report.ipchange.PublicIpChangeEvent;
import com.netease.nrtc.report.callsummary.CallSummaryEvent;
import com.netease.nrtc.report.hwfeedback.HwFeedbackEvent;
import com.netease.nrtc.cyclestats.CycleStatsEvent;
import com.netease.nrtc.streamchange.ChangeStreamTracker;
import com.netease.nrtc.report.stream.StreamChangeEvent;
import com.netease.nrtc.netdetect.NetDetectEvent;
import com.netease.nrtc.utility.CrashCatchPrefs;
import com.netease.nrtc.utility.EnvironmentUtil;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.nos.sdk.NosComponent;
import com.netease.yunxin.nos.sdk.NosFacade;
import com.netease.yunxin.nos.sdk.NosToken;
import com.netease.yunxin.nos.sdk.UploadCallback;
import com.netease.yunxin.report.sdk.CommonTracker;
import com.netease.yunxin.report.sdk.IEvent;
import com.netease.yunxin.report.sdk.ReportComponent;
import com.netease.yunxin.report.sdk.ReportManager;

import java.util.HashMap;

public class NrtcReport {
    private static ReportManager reportManager;

    /**
     * Both callbacks share one level mapping, so component logs land in Trace under the
     * component's own tag.
     */
    private static NosComponent.LogCallback nosLogCallback = (logLevel, tag, info) -> logByLevel(logLevel, tag, info);

    private static com.netease.yunxin.report.sdk.ReportComponent.LogCallback reportLogCallback = (level, tag, msg) -> logByLevel(level, tag, msg);

    /**
     * Throws NullPointerException if init never ran, after CrashHandler.release has already run.
     */
    public static void release() {
        CrashHandler.release();
        reportManager.release();
    }

    /**
     * Android Log INFO, WARN and ERROR map to the matching Trace levels; DEBUG, VERBOSE and any
     * other value fall through to Trace.d. For example, Log.VERBOSE (2) is logged at debug level.
     */
    private static void logByLevel(int level, String tag, String info) {
        switch (level) {
            case Log.INFO:
                Trace.i(tag, info);
                break;
            case Log.WARN:
                Trace.w(tag, info);
                break;
            case Log.ERROR:
                Trace.e(tag, info);
                break;
            case Log.DEBUG:
            default:
                Trace.d(tag, info);
        }
    }

    public static void init(Context context, String appKey, RtcServerAddresses rtcServerAddresses, String logDir) {
        // init nos
        NosComponent.Builder nosBuilder = new NosComponent.Builder(context, appKey);
        nosBuilder.logCallback(nosLogCallback);
        // Without server addresses, the builder's defaults remain for the lbs, upload and token
        // links.
        if (rtcServerAddresses != null) {
            nosBuilder.lbsLink(rtcServerAddresses.nosLbsServer)
                    .uploadDefaultLink(rtcServerAddresses.nosDefaultUploadSever)
                    .tokenURL(rtcServerAddresses.nosTokenServer);
        }

        NosFacade.setupOnce(nosBuilder.build(), false);

        // init report
        ReportComponent.Builder reportBuilder = new ReportComponent.Builder(context, appKey, "nrtc",
                EngineConfig2.engineVersion, DeviceUtils.getAndroidId(context));
        reportBuilder.logCallback(reportLogCallback);
        // Dev mode is on only when the app is debuggable and passes the package check, the same
        // condition NetDetector uses for its flag.
        reportBuilder.dev(EnvironmentUtil.isDebuggable(context)
                && EnvironmentUtil.isNimOrNrtcPackage(context));
        // A configured report server replaces the builder's default address.
        if (rtcServerAddresses != null && rtcServerAddresses.reportServer != null) {
            reportBuilder.server(rtcServerAddresses.reportServer);
        }
        // A repeated init replaces the earlier manager reference held here.
        reportManager = ReportManager.createInstance("nrtc", reportBuilder.build());
        // setup immediately trackers
        HashMap immediatelyReportTracker = new HashMap<>();
        immediatelyReportTracker.put(AppInfoEvent.class, new CommonTracker("deviceinfo"));
        immediatelyReportTracker.put(ReasonEvent.class, new CommonTracker("disconnect"));
        immediatelyReportTracker.put(CrashFileEvent.class, new CommonTracker("crash"));
        immediatelyReportTracker.put(NetDetectEvent.class, new CommonTracker("timeout"));
        reportManager.setupImmediatelyEventTrackers(immediatelyReportTracker);
        // setup cycle trackers
        HashMap cycleReportTracker = new HashMap<>();
        cycleReportTracker.put(CallSummaryEvent.class, new CommonTracker("login"));
        cycleReportTracker.put(StreamChangeEvent.class, new ChangeStreamTracker());
        cycleReportTracker.put(RecvFirstFrameEvent.class, new RecvFirstFrameTracker());
        cycleReportTracker.put(RecvFirstPackageEvent.class, new RecvFirstPackageTracker());
        cycleReportTracker.put(ApiCallEvent.class, new FunctionEventTracker());
        cycleReportTracker.put(PublicIpChangeEvent.class, new IpChangeEventTracker());
        cycleReportTracker.put(AudioStateEvent.class, new SendFirstPackageTracker());
        cycleReportTracker.put(CycleStatsEvent.class, new CommonTracker("quality"));
        cycleReportTracker.put(HwFeedbackEvent.class, new CommonTracker("logout"));
        cycleReportTracker.put(ApmStatsEvent.class, new CommonTracker("apm"));
        cycleReportTracker.put(LogFileEvent.class, new CommonTracker("audioDump"));
        cycleReportTracker.put(FileRateEvent.class, new CommonTracker("feedback"));
        reportManager.setupCycleEventTrackers(cycleReportTracker);

        // Crash capture is opt-in, read from stored preferences. When enabled, the application
        // context rather than the given one is handed to the handler together with the log
        // directory.
        boolean enable = CrashCatchPrefs.isCrashCatchEnabled(context);
        if (enable) {
            CrashHandler.install(context.getApplicationContext(), logDir);
        }
        Trace.i("PluginManager", "enableCrashCatch from share: " + enable);
    }

    /**
     * Dereferences reportManager, so calling it before init throws NullPointerException.
     */
    public static void addEvent(IEvent event) {
        reportManager.addEvent(event);
    }

    /**
     * Same init precondition as addEvent.
     */
    public static void setSessionId(String sessionId) {
        reportManager.setSessionId(sessionId);
    }

    public static void uploadFile(String filePath, Object tag, NosToken nosToken, UploadCallback progressCallback) {
        // Delegates to NosFacade.uploadSync with the "nrtc" tag and the engine version; progress
        // is reported through progressCallback.
        NosFacade.uploadSync("nrtc", EngineConfig2.engineVersion, filePath, tag, nosToken, progressCallback);
    }
}

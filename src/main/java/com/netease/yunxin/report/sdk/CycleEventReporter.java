/*
 * Reports batched events on a repeating 60-second cycle, driven by the supplied handler. It also
 * reports early once more than 50 events have arrived since the last report.
 */
package com.netease.yunxin.report.sdk;

import android.os.Handler;
import android.os.SystemClock;

import com.netease.yunxin.report.util.SdkLogger;

import java.io.File;

public class CycleEventReporter extends AbsEventReport {

    private static final int REPORT_INTERVAL = 60 * 1000;
    private static final String TAG = "CycleEventReporter";
    private static final int EVENT_THRESHOLD_COUNT = 50;

    private int eventCount = 0;

    public CycleEventReporter(Handler handler, File zipDir, ReportComponent reportComponent) {
        super(handler, zipDir, reportComponent);
    }

    private void cycleReport() {
        // The released flag stops rescheduling, which ends the cycle.
        if (released) {
            return;
        }

        // Subtracting the report duration keeps cycles about 60 s apart from start to start; a
        // 1500 ms report gives a 58500 ms delay, and a report longer than the interval gives 0.
        long start = SystemClock.elapsedRealtime();

        this.report();

        long reportTime = SystemClock.elapsedRealtime() - start;

        long delay = REPORT_INTERVAL - reportTime;
        if (delay <= 0) {
            delay = 0;
        }

        handler.postDelayed(() -> { cycleReport(); }, delay);
    }

    @Override
    public void addEvent(IEvent event) {
        super.addEvent(event);

        eventCount++;

        // Triggers on the 51st event since the last report.
        if (eventCount > EVENT_THRESHOLD_COUNT) {
            SdkLogger.logInfo(reportComponent.getSdkType(), TAG, "event count is larger than " + EVENT_THRESHOLD_COUNT);
            this.report();
        }
    }

    @Override
    protected void report() {
        super.report();

        // Resets the counter after every report, whether it came from the cycle or the threshold.
        eventCount = 0;
    }

    @Override
    public void startMonitor() {
        // The first cycle runs one full interval after start.
        handler.postDelayed(() -> { cycleReport(); }, REPORT_INTERVAL);
    }

    @Override
    protected String tag() {
        return TAG;
    }
}

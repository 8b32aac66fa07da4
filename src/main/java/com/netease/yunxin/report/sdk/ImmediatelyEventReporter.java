/*
 * Reports on every add: addEvent passes the event to the base class's addEvent first and only then
 * calls report.
 */
package com.netease.yunxin.report.sdk;

import android.os.Handler;

import java.io.File;

/**
 * Reports each event as soon as it is added.
 */
public class ImmediatelyEventReporter extends AbsEventReport {
    private static final String TAG = "ImmediatelyEventReporter";

    public ImmediatelyEventReporter(Handler handler, File zipDir, ReportComponent reportComponent) {
        super(handler, zipDir, reportComponent);
    }

    @Override
    public void addEvent(IEvent event) {
        super.addEvent(event);
        // The order matters: report runs after super.addEvent has taken the event.
        this.report();
    }

    @Override
    protected String tag() {
        return TAG;
    }
}

package com.netease.yunxin.report.sdk;

/**
 * Tracks events that are sent under the name given.
 */
public class CommonTracker extends AbsEventTracker {
    private final String eventName;

    public CommonTracker(String eventName) {
        this.eventName = eventName;
    }

    @Override
    protected String eventName() {
        // Fixed at construction; every event of this tracker goes out under it.
        return eventName;
    }
}

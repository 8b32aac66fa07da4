package com.netease.yunxin.report.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event to report: which reporter sends it, its JSON, and its retry state after failed posts.
 */
public interface IEvent {
    /**
     * ImmediatelyEventReporter.class or CycleEventReporter.class.
     */
    Class reportClass();

    /**
     * May throw while building the JSON; callers must handle JSONException.
     */
    JSONObject toJson() throws JSONException;

    int retryCount();

    /**
     * Delay in ms before the next try.
     */
    int nextRetryTime();

    /**
     * Counts one failed post toward retryCount.
     */
    void markRetry();

    boolean retryUseUp();
}

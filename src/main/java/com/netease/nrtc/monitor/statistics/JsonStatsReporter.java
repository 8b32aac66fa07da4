package com.netease.nrtc.monitor.statistics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A part of the statistics report: writes its keys into the report's JSON object.
 */
public interface JsonStatsReporter {
    /**
     * Implementations share one object; org.json put replaces a key written by an earlier
     * reporter.
     */
    void writeJson(JSONObject json) throws JSONException;
}

/*
 * Logs a statistic as one info line tagged StatsReporter, e.g. "stat upload {size=10}"; with null
 * values only the key follows "stat".
 */
package com.netease.yunxin.nos.core;

import android.content.Context;

import com.netease.yunxin.nos.util.Logger;

import java.util.Map;

/**
 * Notes an upload statistic in the library's log.
 */
public final class StatsReporter {
    private StatsReporter() {
    }

    public static void report(Context context, String key, Map<String, String> values) {
        Logger.info("StatsReporter", "stat " + key + (values != null ? " " + values : ""));
    }
}

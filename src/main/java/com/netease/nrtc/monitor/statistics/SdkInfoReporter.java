/*
 * Adds six identifying keys to a statistics report JSON object: the app key given at construction,
 * the engine version from EngineConfig2, the fixed platform android, and the OS level,
 * manufacturer and model from android.os.Build.
 */
package com.netease.nrtc.monitor.statistics;

import android.os.Build;

import com.netease.nrtc.engine.impl.EngineConfig2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes who sends the statistics report: app key, SDK version and the device.
 */
public class SdkInfoReporter implements JsonStatsReporter {
    private final String appKey;

    public SdkInfoReporter(String appKey) {
        this.appKey = appKey;
    }

    @Override
    public void writeJson(JSONObject json) throws JSONException {
        // With org.json, putting a null value removes the key, so a null appKey leaves app_key out
        // of the report.
        json.put("app_key", appKey);
        json.put("sdk_ver", EngineConfig2.engineVersion);
        json.put("platform", "android");
        json.put("os_ver", String.valueOf(Build.VERSION.SDK_INT));
        json.put("manufacturer", Build.MANUFACTURER);
        json.put("model", Build.MODEL);
    }
}

/*
 * Holds one QoS strategy value and emits it as the qos_strategy key of a JSON stats object; the
 * inner Builder writes straight into the enclosing instance.
 */
package com.netease.nrtc.monitor.statistics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Qos策略选择
 */
public class QosStrategy implements JsonStatsReporter {

    public class Builder {
        public Builder setStrategy(int strategy) {
            // This writes the outer instance's field, so every Builder from newBuilder edits the
            // same QosStrategy.
            QosStrategy.this.strategy = strategy;
            return this;
        }

        Builder() {
        }
    }

    private int strategy; // qos策略

    public Builder newBuilder() {
        return new Builder();
    }

    @Override
    public void writeJson(JSONObject map) throws JSONException {
        // A null map is ignored, so nothing is written.
        if (map != null) {
            map.put("qos_strategy", strategy);
        }
    }
}

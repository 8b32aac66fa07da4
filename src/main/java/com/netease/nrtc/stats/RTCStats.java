/*
 * Wraps a string-keyed map of stats, built either from Java or by native code through create, and
 * turns it into a JSON object on request.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.yunxin.base.utils.Checker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class RTCStats {

    private final Map<String, Object> values;

    public RTCStats() {
        this(new HashMap<>());
    }

    public RTCStats(Map<String, Object> values) {
        Checker.checkNotNull(values);
        // Keeps the given map itself, so later changes to it show up in the next toJson call.
        this.values = values;
    }

    @CalledByNative
    @Keep
    static RTCStats create(Map<String, Object> values) {
        return new RTCStats(values);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // Each entry goes to JSONObject.put as is, which throws JSONException for values it
            // rejects, such as non-finite numbers.
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }
}

/*
 * Reports, for one call, how often hardware decoding and encoding fell back, sent through
 * CycleEventReporter. The constructor copies both input arrays and stamps the time, so later
 * changes to the caller's arrays do not reach the report. toJson then turns each copy into a list
 * of count objects.
 */
package com.netease.nrtc.report.hwfeedback;

import android.util.LongSparseArray;
import android.util.SparseArray;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.yunxin.report.sdk.AbsEvent;
import com.netease.yunxin.report.sdk.CycleEventReporter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HwFeedbackEvent extends AbsEvent {
    private String cid;

    /**
     * Decoder fallback counts, keyed by the value sent as "uid".
     */
    private LongSparseArray hwDecFb;
    /**
     * Encoder fallback counts, keyed by the value sent as "type".
     */
    private SparseArray hwEncFb;
    private long time;

    public HwFeedbackEvent(long cid, LongSparseArray hwDecFb, SparseArray hwEncFb) {
        this.cid = String.valueOf(cid);
        this.hwDecFb = new LongSparseArray();
        if (hwDecFb != null && hwDecFb.size() > 0) {
            for (int i = 0; i < hwDecFb.size(); i++) {
                // The (int) cast unboxes each value, so the input arrays must hold Integer values
                // or the constructor throws ClassCastException. A null or empty input simply
                // leaves the copy empty.
                this.hwDecFb.put(hwDecFb.keyAt(i), (int) hwDecFb.valueAt(i));
            }
        }

        this.hwEncFb = new SparseArray();
        if (hwEncFb != null && hwEncFb.size() > 0) {
            for (int i = 0; i < hwEncFb.size(); i++) {
                this.hwEncFb.put(hwEncFb.keyAt(i), (int) hwEncFb.valueAt(i));
            }
        }
        this.time = System.currentTimeMillis();
    }

    @Override
    public Class reportClass() {
        return CycleEventReporter.class;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("uid", EngineConfig2.sessionStartTime);
        object.put("cid", cid);
        object.put("time", time);

        // For example, decoder entries {1001 -> 3} give "hw_dec_fb": [{"uid":1001,"fb_count":3}].
        // An empty array leaves the key out.
        if (hwDecFb != null && hwDecFb.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < hwDecFb.size(); i++) {
                JSONObject item = new JSONObject();
                item.put("uid", hwDecFb.keyAt(i));
                item.put("fb_count", hwDecFb.valueAt(i));
                jsonArray.put(item);
            }
            object.put("hw_dec_fb", jsonArray);
        }

        if (hwEncFb != null && hwEncFb.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < hwEncFb.size(); i++) {
                JSONObject item = new JSONObject();
                // Encoder entries use "type" instead of "uid" for the key.
                item.put("type", hwEncFb.keyAt(i));
                item.put("fb_count", hwEncFb.valueAt(i));
                jsonArray.put(item);
            }
            object.put("hw_enc_fb", jsonArray);
        }
        return object;
    }
}

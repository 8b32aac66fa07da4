/*
 * Records one API call as a report event. The constructors turn the numeric type into an event
 * name through FunctionEventTracker.eventNameOf and stamp the creation time. toJson builds the
 * payload later, when CycleEventReporter sends it, and reads the JSON "uid" and "cid" keys from
 * EngineConfig2 at that point rather than at construction.
 */
package com.netease.nrtc.report.apicall;

import android.text.TextUtils;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.yunxin.report.sdk.AbsEvent;
import com.netease.yunxin.report.sdk.CycleEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiCallEvent extends AbsEvent {
    private String name;
    private String oper;
    private String value;
    private long time;
    private String uid;
    private String extraValue;

    public ApiCallEvent(int type, String oper, String jsonValue) {
        this(type, oper, jsonValue, null);
    }

    public ApiCallEvent(int type, String oper, String uid, String type2) {
        this(type, oper, uid, type2, null);
    }

    /**
     * The third argument is stored in value and the fourth in uid. An empty or null fourth or
     * fifth argument leaves that field null.
     */
    public ApiCallEvent(int type, String oper, String uid, String type2, String extraValue) {
        this.name = FunctionEventTracker.eventNameOf(type);
        this.oper = oper;
        this.value = uid;
        this.time = System.currentTimeMillis();
        if (!TextUtils.isEmpty(type2)) {
            this.uid = type2;
        }
        if (!TextUtils.isEmpty(extraValue)) {
            this.extraValue = extraValue;
        }
    }

    /**
     * Toggle form: true becomes oper "1" and false becomes oper "0", with no value.
     */
    public ApiCallEvent(int type, boolean on) {
        this(type, on ? "1" : "0", null);
    }

    @Override
    public Class reportClass() {
        return CycleEventReporter.class;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("name", name);
        object.put("oper", oper);
        object.put("uid", String.valueOf(EngineConfig2.sessionStartTime));
        object.put("cid", String.valueOf(EngineConfig2.lastActiveTime));
        // For "set_video_sub" the value is a nested JSON string. For example, oper "1", value "2"
        // and uid "7" give a string holding uid 7 and type 2. Any other oper drops the type and
        // keeps only the uid.
        if (name.equals("set_video_sub")) {
            JSONObject valueObject = new JSONObject();
            if (!TextUtils.isEmpty(uid)) {
                valueObject.put("uid", uid);
            }
            if (!TextUtils.isEmpty(oper) && oper.equals("1")) {
                if (!TextUtils.isEmpty(value)) {
                    valueObject.put("type", value);
                }
            }
            object.put("value", valueObject.toString());
        } else {
            // Other events send value unchanged and leave the key out when value is null or empty.
            if (!TextUtils.isEmpty(value)) {
                object.put("value", value);
            }
        }
        object.put("time", time);
        return object;
    }
}

/*
 * Sends a reason string together with the user id and the current cid. It goes out at once through
 * ImmediatelyEventReporter, with a retry count of 4.
 */
package com.netease.nrtc.report.reason;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.yunxin.report.sdk.AbsEvent;
import com.netease.yunxin.report.sdk.ImmediatelyEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class ReasonEvent extends AbsEvent {
    private String uid;
    private String cid;
    private String reason;
    private long time;

    public ReasonEvent(long uid, String reason) {
        this.uid = String.valueOf(uid);
        // cid is captured here from EngineConfig2.lastActiveTime, so a later change to that value
        // does not alter an event already created. ApiCallEvent, by contrast, reads it in toJson.
        this.cid = String.valueOf(EngineConfig2.lastActiveTime);
        this.reason = reason;
        this.time = System.currentTimeMillis();
    }

    @Override
    public Class reportClass() {
        return ImmediatelyEventReporter.class;
    }

    @Override
    public int retryCount() {
        return 4;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("uid", uid);
        object.put("cid", cid);
        object.put("reason", reason);
        object.put("time", time);
        return object;
    }
}

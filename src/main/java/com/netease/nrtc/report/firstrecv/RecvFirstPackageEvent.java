/*
 * Models a one-off report event for the first packet from a remote user. The constructor fixes the
 * ids, the media type and a wall-clock time. toJson writes them as four fields, and reportClass
 * routes the event to CycleEventReporter.
 */
package com.netease.nrtc.report.firstrecv;

import com.netease.yunxin.report.sdk.AbsEvent;
import com.netease.yunxin.report.sdk.CycleEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The first packet received from a remote user in a call; type 0 is audio, 1 is video.
 */
public class RecvFirstPackageEvent extends AbsEvent {
    private final String cid;
    private final String uid;
    private final int type;
    private final long time;

    public RecvFirstPackageEvent(String cid, String uid, int type) {
        this.cid = cid;
        this.uid = uid;
        this.type = type;
        // The time is taken at construction, so it marks when the event was created, not when it
        // is sent.
        this.time = System.currentTimeMillis();
    }

    @Override
    public Class reportClass() {
        return CycleEventReporter.class;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("cid", cid);
        object.put("uid", uid);
        object.put("type", type);
        object.put("time", time);
        return object;
    }
}

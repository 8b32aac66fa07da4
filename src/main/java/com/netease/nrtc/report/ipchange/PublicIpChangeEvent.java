/*
 * Models a report event for a change of the local public IP, routed to CycleEventReporter. The
 * constructor stores the call id as a string, the new IP and the creation time. toJson adds a uid
 * field taken from shared engine state.
 */
package com.netease.nrtc.report.ipchange;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.yunxin.report.sdk.AbsEvent;
import com.netease.yunxin.report.sdk.CycleEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public IP the server saw for the local user changed during a call.
 */
public class PublicIpChangeEvent extends AbsEvent {
    private final String cid;
    private final String ip;
    private final long time;

    public PublicIpChangeEvent(long cid, String ip) {
        this.cid = String.valueOf(cid);
        this.ip = ip;
        this.time = System.currentTimeMillis();
    }

    @Override
    public Class reportClass() {
        return CycleEventReporter.class;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        // The uid comes from EngineConfig2.sessionStartTime as read when toJson runs, not from a
        // field fixed at construction.
        object.put("uid", String.valueOf(EngineConfig2.sessionStartTime));
        object.put("cid", cid);
        object.put("ip", ip);
        object.put("time", time);
        return object;
    }
}

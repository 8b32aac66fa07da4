/*
 * Models a report event for turning a published video stream on or off, routed to
 * CycleEventReporter. Only the flag, the stream rate and the creation time are stored. uid and cid
 * come from EngineConfig2 statics when toJson runs, so they reflect those values at serialisation
 * time.
 */
package com.netease.nrtc.report.stream;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.yunxin.report.sdk.AbsEvent;
import com.netease.yunxin.report.sdk.CycleEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local user turned publishing of a video stream on or off; rate names the stream.
 */
public class StreamChangeEvent extends AbsEvent {
    private final boolean enabled;
    private final int rate;
    private final long time;

    public StreamChangeEvent(boolean enabled, int rate) {
        this.enabled = enabled;
        this.rate = rate;
        this.time = System.currentTimeMillis();
    }

    @Override
    public Class reportClass() {
        return CycleEventReporter.class;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("uid", String.valueOf(EngineConfig2.sessionStartTime));
        object.put("cid", String.valueOf(EngineConfig2.lastActiveTime));
        // The boolean is written as 1 or 0, not as true or false.
        object.put("enable", enabled ? 1 : 0);
        // The stream rate goes out under the key "type".
        object.put("type", rate);
        object.put("time", time);
        return object;
    }
}

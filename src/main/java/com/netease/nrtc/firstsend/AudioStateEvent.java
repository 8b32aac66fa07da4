/*
 * Builds a report record from an int type, two values read from EngineConfig2 and the wall clock,
 * then hands it to CycleEventReporter as flat JSON with keys uid, cid, type and time.
 */
package com.netease.nrtc.firstsend;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.yunxin.report.sdk.AbsEvent;
import com.netease.yunxin.report.sdk.CycleEventReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The first media packet the local user sent in a call; type 0 is audio, 1 is video.
 */
public class AudioStateEvent extends AbsEvent {
    private final int type;
    private final String uid;
    private final String cid;
    private final long time;

    /**
     * All four fields are fixed here, so toJson reports the construction time and the
     * EngineConfig2 values as they were then; uid holds sessionStartTime and cid lastActiveTime,
     * as strings.
     */
    public AudioStateEvent(int type) {
        this.type = type;
        this.uid = String.valueOf(EngineConfig2.sessionStartTime);
        this.cid = String.valueOf(EngineConfig2.lastActiveTime);
        this.time = System.currentTimeMillis();
    }

    @Override
    public Class reportClass() {
        return CycleEventReporter.class;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("uid", uid);
        object.put("cid", cid);
        object.put("type", type);
        object.put("time", time);
        return object;
    }
}

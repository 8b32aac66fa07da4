/*
 * Wraps an ApmStats snapshot as a report event routed to CycleEventReporter, serialising it
 * through ApmStats.populateJson into a fresh JSON object.
 */
package com.netease.nrtc.report.apm;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.stats.ApmStats;
import com.netease.yunxin.report.sdk.AbsEvent;
import com.netease.yunxin.report.sdk.CycleEventReporter;

import org.json.JSONObject;

public class ApmStatsEvent extends AbsEvent {
    private ApmStats apmStats;

    public ApmStatsEvent(ApmStats apmStats) {
        this.apmStats=apmStats;
    }

    @Override
    public Class reportClass() {
        return  CycleEventReporter.class;
    }

    @Override
    public JSONObject toJson() {
        JSONObject object=new JSONObject();
        // The application context is taken from EngineConfig2 at serialisation time, not when the
        // event is built.
        apmStats.populateJson(EngineConfig2.appContext,object);
        return object;
    }
}

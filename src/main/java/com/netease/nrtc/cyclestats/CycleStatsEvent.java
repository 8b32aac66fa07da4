/*
 * Builds one periodic stats report for a user in a channel. It combines the sending-side stats
 * given at construction with any number of receiving-side stats added through addStats. toJson
 * serializes them together, and the report is routed through CycleEventReporter.
 */
package com.netease.nrtc.cyclestats;

import com.netease.nrtc.stats.RTCStats;
import com.netease.yunxin.report.sdk.AbsEvent;
import com.netease.yunxin.report.sdk.CycleEventReporter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CycleStatsEvent  extends AbsEvent {
    private RTCStats txStats;
    /**
     * Raw list holding RTCStats. addStats accepts null entries, and toJson skips them later.
     */
    private List statsList = new ArrayList();

    private long channelId;
    private long userId;

    public CycleStatsEvent (long channelId, long userId, RTCStats txStats) {
        this.channelId = channelId;
        this.userId = userId;
        this.txStats = txStats;
    }


    public void addStats(RTCStats stats) {
        statsList.add(stats);
    }

    @Override
    public Class reportClass() {
        return CycleEventReporter.class;
    }

    @Override
    public JSONObject toJson() throws JSONException {

        JSONObject eventJson = new JSONObject();

        if (txStats != null) {
            eventJson.put("tx", txStats.toJson());
        }


        // The rx array is always written, even when it is empty, while tx is omitted when txStats
        // is null.
        JSONArray rxStatsJsonArray = new JSONArray();
        for (Object stats : statsList) {
            if (stats != null) {
                rxStatsJsonArray.put(((RTCStats)stats).toJson());
            }
        }

        eventJson.put("rx", rxStatsJsonArray);
        eventJson.put("uid", userId);
        eventJson.put("cid", channelId);
        return eventJson;

    }
}

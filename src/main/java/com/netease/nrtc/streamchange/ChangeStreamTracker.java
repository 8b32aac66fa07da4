/*
 * Names the changeStream tracked event and builds its report by passing the collected events to
 * the inherited convertEventToJsonArray.
 */
package com.netease.nrtc.streamchange;

import com.netease.yunxin.report.sdk.AbsEventTracker;

import java.util.ArrayList;

import org.json.JSONException;

public class ChangeStreamTracker extends AbsEventTracker {
    @Override
    public String eventName() {
        return "changeStream";
    }

    @Override
    public Object collectJson(ArrayList collectEvents) throws JSONException {
        return convertEventToJsonArray(collectEvents);
    }

}

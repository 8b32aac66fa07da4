/*
 * Gathers IP-change events and returns them as a JSON array under the "ipChange" event name.
 */
package com.netease.nrtc.report.ipchange;

import com.netease.yunxin.report.sdk.AbsEventTracker;

import java.util.ArrayList;

import org.json.JSONException;

public class IpChangeEventTracker extends AbsEventTracker {
    @Override
    public Object collectJson(ArrayList events) throws JSONException {
        return convertEventToJsonArray(events);
    }

    @Override
    public String eventName() {
        return "ipChange";
    }
}

/*
 * Names the sendFirstPackage tracked event and builds its report from the collected events with
 * the inherited convertEventToJsonArray.
 */
package com.netease.nrtc.firstsend;

import com.netease.yunxin.report.sdk.AbsEventTracker;

import java.util.ArrayList;

import org.json.JSONException;

public class SendFirstPackageTracker extends AbsEventTracker {

    @Override
    public String eventName() {
        return "sendFirstPackage";
    }

    @Override
    public Object collectJson(ArrayList collectEvents) throws JSONException {
        return convertEventToJsonArray(collectEvents);
    }
}

/*
 * Holds encoder tuning values and serializes them as a JSON object whose keys are
 * TemporalLayerNum, IntraPeriod, NumRefFrame and FrameSkip.
 */
package com.netease.nrtc.video.codec;

import org.json.JSONObject;

public class EncoderSettings {
    public int temporalLayerNum;
    public int intraPeriod;
    public int numRefFrames;
    public boolean frameSkip;

    public String toJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("TemporalLayerNum", temporalLayerNum);
            obj.put("IntraPeriod", intraPeriod);
            obj.put("NumRefFrame", numRefFrames);
            obj.put("FrameSkip", frameSkip);
            return obj.toString();
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

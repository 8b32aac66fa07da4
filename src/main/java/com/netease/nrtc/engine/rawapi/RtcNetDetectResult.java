/*
 * Holds the results of one network detection run, such as the target address, packet loss and
 * round-trip times, and turns them into JSON with lowercase keys. It can write either the full
 * record or a short summary of three fields.
 */
package com.netease.nrtc.engine.rawapi;

import com.netease.yunxin.base.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RtcNetDetectResult {
    public String uuid;
    public long   timestamp;
    public int    taskType;
    public String ip;
    public String proxyIp;
    public String osType;
    public String netType;
    public String mccmnc;
    public int    loss;
    public int    rttMax;
    public int    rttMin;
    public int    rttAvg;
    public int    rttMdev;
    public String detailInfo;

    /**
     * Returns null, not an empty string, when toJsonObj fails, so callers must check the result.
     */
    public String toJson() {
        JSONObject obj = toJsonObj();
        if(obj != null){
            return obj.toString();
        }else{
            return null;
        }
    }

    /**
     * Builds the full record without the uuid field. osType is the only string not passed through
     * StringUtils.trimToEmpty, so with org.json a null osType leaves the "ostype" key out.
     */
    public JSONObject toJsonObj() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("timestamp", timestamp);
            jsonObject.put("tasktype", taskType);
            jsonObject.put("ip", StringUtils.trimToEmpty(ip));
            jsonObject.put("proxyip", StringUtils.trimToEmpty(proxyIp));
            jsonObject.put("ostype", osType);
            jsonObject.put("nettype", StringUtils.trimToEmpty(netType));
            jsonObject.put("mccmnc", StringUtils.trimToEmpty(mccmnc));
            jsonObject.put("loss", loss);
            jsonObject.put("rttmax", rttMax);
            jsonObject.put("rttmin", rttMin);
            jsonObject.put("rttavg", rttAvg);
            jsonObject.put("rttmdev", rttMdev);
            jsonObject.put("detailinfo", StringUtils.trimToEmpty(detailInfo));
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes a summary with only ip, loss and rttavg. On failure it returns an empty string, where
     * toJson returns null.
     */
    public String toSimpleJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ip", StringUtils.trimToEmpty(ip));
            jsonObject.put("loss", loss);
            jsonObject.put("rttavg", rttAvg);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

}

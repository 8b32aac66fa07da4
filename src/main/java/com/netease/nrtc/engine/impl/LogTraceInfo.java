/*
 * Turns a log-trace JSON object into channel id, user id, device id and an optional upload token.
 * Missing numeric keys become 0 and missing strings become empty, so parse fills defaults instead
 * of failing, and isValid is the check callers use for completeness.
 */
package com.netease.nrtc.engine.impl;

import com.netease.yunxin.nos.sdk.NosToken;

import java.net.URLDecoder;

import org.json.JSONObject;

public class LogTraceInfo {
    private long channelId;
    private long userId;
    private NosToken tokenInfo;
    private String deviceId;

    /**
     * 解析 logtrace json
     *
     * @param logtrace json 格式的数据
     * @return json 传化为 LogTraceInfo 对象, 如果解析出错, 则函数返回 null
     */
    public static LogTraceInfo parse(JSONObject logtrace) {
        try {
            LogTraceInfo logTraceInfo = new LogTraceInfo();
            // optLong yields 0 when "cid" is absent or not numeric, which isValid later treats as
            // invalid.
            logTraceInfo.channelId = logtrace.optLong("cid");
            logTraceInfo.userId = logtrace.optLong("uid");
            logTraceInfo.deviceId = logtrace.optString("deviceid");
            // The token block is optional; when it is absent tokenInfo stays null and the result
            // is not valid.
            JSONObject obj = logtrace.optJSONObject("tokenInfo");
            if (obj != null) {
                NosToken tokenInfo = new NosToken();
                tokenInfo.setBucket(obj.optString("bucket"));
                tokenInfo.setToken(obj.optString("token"));
                // A malformed percent escape here makes URLDecoder throw, which is caught below
                // and turns the whole result into null.
                tokenInfo.setObjectName(URLDecoder.decode(obj.optString("objectName")));
                // A missing "expireAt" gives 0.
                tokenInfo.setExpire(obj.optInt("expireAt"));
                logTraceInfo.tokenInfo = tokenInfo;
            }
            return logTraceInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Needs both a non-zero channel id and a token; user id and device id are not checked.
     */
    public boolean isValid() {
        return (channelId != 0 && tokenInfo != null);
    }

    public NosToken getTokenInfo() {
        return tokenInfo;
    }

    public long getChannelId() {
        return channelId;
    }

    public long getUserId() {
        return userId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}

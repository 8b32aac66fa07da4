/*
 * Parses the server's JSON configuration reply into a status code, an error description, an
 * RtcConfig and a recording flag. The string constructor runs a full parse (status, channel,
 * token, server addresses, optional tuning block), while parse reads only status and addresses
 * into the existing config. Parsing writes into the config created by the constructor, so fields
 * missing from the reply keep RtcConfig's defaults. Required keys throw JSONException out to the
 * caller; most optional sections catch their own errors and are skipped.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.yunxin.base.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户端与服务器交互得到的数据
 */
public class ServerConfigResponse {

    /**
     * Status code from the reply; parsing treats only 200 as success.
     */
    private int code;
    /**
     * Empty unless a non-200 reply includes "desc".
     */
    private String desc;
    private RtcConfig config;
    /**
     * Stays false unless the config's net block sets "record".
     */
    private boolean record;

    /**
     * Server levels 1 to 4 and 7 map to themselves and 5 and 6 swap (5 gives 6, 6 gives 5); any
     * other value, such as 0 or 9, keeps the current limit.
     */
    private int mapQualityLevel(int serverLevel, int current) {
        switch (serverLevel) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 6;
            case 6:
                return 5;
            case 7:
                return 7;
            default:
                return current;
        }
    }

    public ServerConfigResponse() {
        desc = "";
        config = new RtcConfig();
        record = false;
    }

    public ServerConfigResponse(String str) throws JSONException {
        desc = "";
        config = new RtcConfig();
        record = false;
        // Rejects a null or empty string with IllegalArgumentException before any JSON parsing
        // happens.
        if (StringUtils.isEmpty(str)) {
            throw new IllegalArgumentException("config json is empty!");
        }
        parseResponse(str);
    }

    private void parseServerAddrs(JSONObject ips) throws JSONException {
        // "turnaddrs" is required: if it is missing, getJSONArray throws and the exception leaves
        // the parse.
        JSONArray turnaddrs = ips.getJSONArray("turnaddrs");
        List<List<String>> turnList = new ArrayList<>();
        for (int i = 0; i < turnaddrs.length(); i++) {
            List<String> ipports;
            ipports = new ArrayList<>();
            JSONArray array = turnaddrs.getJSONArray(i);
            for (int j = 0; j < array.length(); j++) {
                String ip = array.getString(j);
                ipports.add(ip);
            }
            // Empty inner groups are dropped, and config.turn is replaced only when at least one
            // group holds an entry; with [[], ["a"]] only ["a"] is kept.
            if (ipports.size() > 0)
                turnList.add(ipports);
        }
        if (turnList.size() > 0)
            config.turn = turnList;
        // The proxy, detect and reproxy lists each sit in their own try block, so a malformed
        // entry in one skips only that list and keeps its default.
        try {
            if (!ips.isNull("proxyaddrs")) {
                List<String> proxys = new ArrayList<>();
                JSONArray proxyaddrs = ips.getJSONArray("proxyaddrs");
                for (int i = 0; i < proxyaddrs.length(); i++) {
                    String proxy = proxyaddrs.getString(i);
                    proxys.add(proxy);
                }
                if (proxys.size() > 0)
                    config.proxy = proxys;
            }
        } catch (Exception e)  {
            e.printStackTrace();
        }

        try {
            if (!ips.isNull("detectTurnAddrs")) {
                List<String> detects = new ArrayList<>();
                JSONArray addrs = ips.getJSONArray("detectTurnAddrs");
                for (int i = 0; i < addrs.length(); i++) {
                    String addr = addrs.getString(i);
                    detects.add(addr);
                }
                if (detects.size() > 0) {
                    config.detect = detects;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (!ips.isNull("reproxyaddrs")) {
                List<String> reproxys = new ArrayList<>();
                JSONArray proxyaddrs = ips.getJSONArray("reproxyaddrs");
                for (int i = 0; i < proxyaddrs.length(); i++) {
                    String proxy = proxyaddrs.getString(i);
                    reproxys.add(proxy);
                }
                if (reproxys.size() > 0) {
                    config.reproxy = reproxys;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject logtrace = ips.optJSONObject("logtrace");
        if (logtrace != null) {
            // LogTraceInfo.parse can return null, which then overwrites any earlier logTrace
            // value.
            config.logTrace = LogTraceInfo.parse(logtrace);
        }

        if (!ips.isNull("grey")) {
            // Unlike the lists above, a "grey" value that is not boolean-like throws out of the
            // whole parse.
            config.grayReleased = ips.getBoolean("grey");
        }

        if (!ips.isNull("token")) {
            config.roomServerToken = ips.getString("token");
        }
    }

    private void parseResponse(String responseTXT) throws JSONException {
        JSONObject object = new JSONObject(responseTXT);
        code = object.getInt("code");
        // A failed reply records its description, if present, and parses nothing else; the code is
        // still available from getCode.
        if (code != 200) {
            if (!object.isNull("desc")) {
                desc = object.getString("desc");
                return;
            }
        } else {
            // "source" defaults to 0, but "cid", "token" and "ips" are required and throw
            // JSONException when absent.
            config.appKeyChannel = object.optInt("source", 0);
            config.channel = object.getLong("cid");
            // getBytes uses the platform default charset to turn the token into bytes.
            config.encryptToken = object.getString("token").getBytes();
            parseServerAddrs(object.getJSONObject("ips"));
            if (!object.isNull("config")) {
                parseConfig(object.getJSONObject("config"));
            }
        }
    }

    private void parseConfig(JSONObject config) {
        // getJSONObject never returns null, so this guard only matters for other callers.
        if (config == null) {
            return;
        }
        // One try covers every section, so a "net" or "sdk" value that is not an object aborts the
        // rest, including the quality limit.
        try {
            if (!config.isNull("net")) {
                JSONObject net = config.getJSONObject("net");
                if (!net.isNull("p2p")) {
                    // optBoolean falls back to the current value when the entry is not
                    // boolean-like, so for example "p2p":"maybe" leaves p2p unchanged.
                    this.config.p2p = net.optBoolean("p2p", this.config.p2p);
                }
                if (!net.isNull("dtunnel")) {
                    this.config.dTunnel = net.optBoolean("dtunnel", this.config.dTunnel);
                }
                if (!net.isNull("record")) {
                    this.record = net.optBoolean("record", this.record);
                }
            }

            if (!config.isNull("sdk")) {
                JSONObject sdk = config.getJSONObject("sdk");
                if (!sdk.isNull("gpl")) {
                    this.config.gpl = sdk.optBoolean("gpl", this.config.gpl);
                }
            }

            if (!config.isNull("quality_level_limit")) {
                // The limit passes through mapQualityLevel; for example, a server value of 5
                // stores 6.
                this.config.limitVideoQuality = mapQualityLevel(config.optInt("quality_level_limit"), this.config.limitVideoQuality);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-parses only status and server addresses into the existing config; channel, token, tuning
     * settings and the record flag from an earlier full parse remain.
     */
    public void parse(String responseTXT) throws JSONException {
        JSONObject object = new JSONObject(responseTXT);
        code = object.getInt("code");
        if (code != 200) {
            if (!object.isNull("desc"))
                desc = object.getString("desc");
            return;
        }
        parseServerAddrs(object.getJSONObject("ips"));
    }

    public boolean isRecord() {
        return record;
    }

    public RtcConfig getConfig() {
        return config;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}

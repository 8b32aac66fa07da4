/*
 * Turns a JSON server response into an RtcConfig plus a separate record flag. parseConfig copies
 * only keys that are present and non-null onto one RtcConfig created with the parser, so absent
 * keys keep the RtcConfig defaults. getRtcConfig and isRecordEnabled then read the results. Call
 * parseConfig before the getters, because the getters do no parsing themselves.
 */
package com.netease.nimlib.avchat.config;

import com.netease.nrtc.engine.rawapi.RtcConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RtcConfigParser {

    /**
     * Created once per parser and changed in place. getRtcConfig hands out this same object, and
     * repeated parseConfig calls overwrite only the keys that each response carries.
     */
    private RtcConfig rtcConfig;
    private boolean recordEnabled;

    {
        rtcConfig = new RtcConfig();
        recordEnabled = false;
    }

    public boolean isRecordEnabled() {
        return recordEnabled;
    }

    /**
     * Returns false when the text is not JSON or when any key outside reproxyaddrs has the wrong
     * type. Fields assigned before the failing key keep their new values.
     */
    public boolean parseConfig(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (!jsonObject.isNull("token")) {
                rtcConfig.roomServerToken = jsonObject.getString("token");
            }

            // turnaddrs is an array of address arrays. Empty inner arrays are dropped, so
            // [["a","b"],[]] yields one group, and when every group is empty turn is left as it
            // was.
            if (!jsonObject.isNull("turnaddrs")) {
                JSONArray jarr = jsonObject.getJSONArray("turnaddrs");
                List<List<String>> turns = new ArrayList<>();
                for (int i = 0; i < jarr.length(); i++) {
                    List<String> addrs = new ArrayList<>();
                    JSONArray addrArray = jarr.getJSONArray(i);
                    for (int j = 0; j < addrArray.length(); j++) {
                        String addr = addrArray.getString(j);
                        addrs.add(addr);
                    }

                    if (addrs.size() > 0) {
                        turns.add(addrs);
                    }
                }

                if (turns.size() > 0) {
                    rtcConfig.turn = turns;
                }
            }

            if (!jsonObject.isNull("proxyaddrs")) {
                List<String> proxys = new ArrayList<>();
                JSONArray jarr = jsonObject.getJSONArray("proxyaddrs");
                for (int i = 0; i < jarr.length(); i++) {
                    proxys.add(jarr.getString(i));
                }

                // An empty proxyaddrs array leaves proxy as it was instead of setting it to an
                // empty list.
                if (proxys.size() > 0) {
                    rtcConfig.proxy = proxys;
                }
            }

            // This block has its own try, so a malformed reproxyaddrs entry is logged and skipped.
            // Parsing then continues with the keys after it, and the method can still return true.
            try {
                if (!jsonObject.isNull("reproxyaddrs")) {
                    List<String> reproxys = new ArrayList<>();
                    JSONArray jarr = jsonObject.getJSONArray("reproxyaddrs");
                    for (int i = 0; i < jarr.length(); i++) {
                        reproxys.add(jarr.getString(i));
                    }

                    if (reproxys.size() > 0) {
                        rtcConfig.reproxy = reproxys;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 探测，外层
            if (!jsonObject.isNull("detectTurnAddrs")) {
                List<String> detects = new ArrayList<>();
                JSONArray jarr = jsonObject.getJSONArray("detectTurnAddrs");
                for (int i = 0; i < jarr.length(); i++) {
                    detects.add(jarr.getString(i));
                }

                if (detects.size() > 0) {
                    rtcConfig.detect = detects;
                }
            }

            // 灰度，外层
            if (!jsonObject.isNull("grey")) {
                rtcConfig.grayReleased = jsonObject.getBoolean("grey");
            }

            if (!jsonObject.isNull("net")) {
                JSONObject dTunnelObj = jsonObject.getJSONObject("net");

                if (!dTunnelObj.isNull("p2p")) {
                    rtcConfig.p2p = dTunnelObj.getBoolean("p2p");
                }

                if (!dTunnelObj.isNull("dtunnel")) {
                    rtcConfig.dTunnel = dTunnelObj.getBoolean("dtunnel");
                }

                // The record flag is kept on the parser rather than on RtcConfig, and callers read
                // it through isRecordEnabled.
                if (!dTunnelObj.isNull("record")) {
                    recordEnabled = dTunnelObj.getBoolean("record");
                }
            }

            if (!jsonObject.isNull("sdk")) {
                JSONObject dTunnelObj = jsonObject.getJSONObject("sdk");

                if (!dTunnelObj.isNull("gpl")) {
                    rtcConfig.gpl = dTunnelObj.getBoolean("gpl");
                }
            }

            if (!jsonObject.isNull("quality_level_limit")) {
                rtcConfig.limitVideoQuality = jsonObject.getInt("quality_level_limit");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public RtcConfig getRtcConfig() {
        return rtcConfig;
    }
}

/*
 * Collects the summary of one call. The owner fills the fields through the setters in any order,
 * and toJson turns them into the JSON that CycleEventReporter sends. The creation time is fixed
 * when the object is built, but network type and carrier are looked up only when toJson runs, so
 * they describe the network at report time. Unset numbers and flags go out as 0 or false, and
 * org.json's put with a null value drops the key for unset strings.
 */
package com.netease.nrtc.report.callsummary;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.monitor.ElapsedTimer;
import com.netease.nrtc.utility.SdkEnvironmentLogger;
import com.netease.nrtc.utility.network.NetworkInfo2;
import com.netease.yunxin.base.utils.StringUtils;
import com.netease.yunxin.report.sdk.AbsEvent;
import com.netease.yunxin.report.sdk.CycleEventReporter;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallSummaryEvent extends AbsEvent {
    private String uid;
    private String cid;
    private boolean meetingMode;
    private boolean aRecord;
    private boolean vRecord;
    private int recordType;
    private boolean hostSpeaker;
    private boolean live;
    private String serverIp;
    /**
     * Holds the value already mapped by setResult (0, -1 or -2), not the raw code.
     */
    private int result;
    /**
     * In the JSON, 0 is reported as GCC and every other value as BBR.
     */
    private int qosAlgorithm;
    private int signallingTime;
    private int connectTime;
    private List chipEncoders;
    private List chipDecoders;
    private ElapsedTimer monitor = new ElapsedTimer();
    private long time = System.currentTimeMillis();

    @Override
    public Class reportClass() {
        return CycleEventReporter.class;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("uid", uid);
        object.put("cid", cid);
        // meeting_mode goes out as 1 or 0, while live and the record flags stay JSON booleans.
        object.put("meeting_mode", meetingMode ? 1 : 0);
        object.put("live", live);
        object.put("signalling_time", signallingTime);
        object.put("connect_time", connectTime);

        object.put("a_record", aRecord);
        object.put("v_record", vRecord);
        object.put("record_type", recordType);
        object.put("host_speaker", hostSpeaker);
        object.put("server_ip", serverIp);
        // For example, setQosAlgorithm(0) gives "GCC", and 1 or 2 both give "BBR".
        object.put("qos_algorithm", qosAlgorithm == 0 ? "GCC" : "BBR");
        object.put("result", result);
        object.put("time", time);
        object.put("network", NetworkInfo2.getNetworkType(EngineConfig2.appContext));
        // The carrier key is added only when NetworkInfo2 returns a non-empty string.
        String isp = NetworkInfo2.getIsp(EngineConfig2.appContext);
        if (StringUtils.isNotEmpty(isp)) {
            object.put("isp", isp);
        }
        // Each chip list becomes a JSON array, and is left out when
        // SdkEnvironmentLogger.isNullOrEmpty reports it null or empty. Elements are cast to
        // String, so a non-String element throws ClassCastException inside the loop.
        if (!SdkEnvironmentLogger.isNullOrEmpty(chipEncoders)) {
            JSONArray jsonArray = new JSONArray();
            for (String name : (List<String>) chipEncoders) {
                jsonArray.put(name);
            }
            object.put("chip_encoders", jsonArray);
        }
        if (!SdkEnvironmentLogger.isNullOrEmpty(chipDecoders)) {
            JSONArray jsonArray = new JSONArray();
            for (String name : (List<String>) chipDecoders) {
                jsonArray.put(name);
            }
            object.put("chip_decoders", jsonArray);
        }
        return object;
    }

    public void setMeetingMode(boolean meetingMode) {
        this.meetingMode = meetingMode;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    /**
     * Maps the code: 200 -> 0, 101 -> -1, anything else -> -2.
     */
    public void setResult(int result) {
        this.result = result == 200 ? 0 : (result == 101 ? -1 : -2);
    }

    public void setARecord(boolean aRecord) {
        this.aRecord = aRecord;
    }

    public void setVRecord(boolean vRecord) {
        this.vRecord = vRecord;
    }

    public void setHostSpeaker(boolean hostSpeaker) {
        this.hostSpeaker = hostSpeaker;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public void setSignallingTime(int signallingTime) {
        this.signallingTime = signallingTime;
    }

    public void setConnectTime(int connectTime) {
        this.connectTime = connectTime;
    }

    public void setQosAlgorithm(int qosAlgorithm) {
        this.qosAlgorithm = qosAlgorithm;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    /**
     * The list is kept by reference and read only in toJson, so changes the caller makes before
     * serialization show up in the report.
     */
    public void setChipEncoders(List chipEncoders) {
        this.chipEncoders = chipEncoders;
    }

    public void setChipDecoders(List chipDecoders) {
        this.chipDecoders = chipDecoders;
    }
}

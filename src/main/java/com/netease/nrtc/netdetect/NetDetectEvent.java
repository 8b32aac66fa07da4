/*
 * Runs network detection against the configured addresses and reports the outcome as one event.
 * When no detect addresses are configured, startDetect reports at once. Otherwise it starts
 * detection with a DetectResultHandler, which gathers successful results and posts a
 * NetDetectEvent holding them once the expected count is reached. toJson lists the user, channel,
 * detect, turn and proxy addresses, plus any results.
 */
package com.netease.nrtc.netdetect;

import android.content.Context;

import com.netease.nrtc.NrtcReport;
import com.netease.nrtc.engine.rawapi.INetDetectEngine;
import com.netease.nrtc.engine.rawapi.IRtcNetDetectHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcNetDetectResult;
import com.netease.nrtc.internal.NEMediaEngineConfig;
import com.netease.nrtc.utility.SdkEnvironmentLogger;
import com.netease.yunxin.base.utils.CollectionUtils;
import com.netease.yunxin.report.sdk.AbsEvent;
import com.netease.yunxin.report.sdk.ImmediatelyEventReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetDetectEvent extends AbsEvent {

  private final RtcConfig config;
  private NEMediaEngineConfig engineConfig;
  private List results;

  private NetDetectEvent(RtcConfig config, NEMediaEngineConfig engineConfig, List results) {
    this.config = config;
    this.engineConfig = engineConfig;
    this.results = results;
  }

  public static void startDetect(Context context, RtcConfig config, String
      reportChannel, NEMediaEngineConfig engineConfig) {
    // A null config reports nothing at all.
    if (config == null) {
      return;
    }

    if (SdkEnvironmentLogger.isNullOrEmpty(config.detect)) {
      NetDetectEvent event = new NetDetectEvent(config, engineConfig, null);
      NrtcReport.addEvent(event);
      return;
    }

    // Two detection types, 0 and 1, are requested, and the handler multiplies by the size of this
    // set.
    Set<Integer> type = CollectionUtils.newHashSet(0, 1);

    INetDetectEngine.startNetDetect(context, reportChannel, new NetDetectEvent
            .DetectResultHandler(config, engineConfig,
            type),
        new HashSet<String>(config.detect), Collections.<String>emptySet(),
        type, 0, 1);
  }

  @Override
  public Class reportClass() {
    return ImmediatelyEventReporter.class;
  }

  @Override
  public JSONObject toJson() throws JSONException {
    JSONObject eventJson = new JSONObject();
    eventJson.put("uid", config.userId);
    eventJson.put("cid", config.channel);

    eventJson.put("detectaddrs", config.detect);

    eventJson.put("turnaddrs", CollectionUtils.splitToSet(engineConfig.getTurnIp(), ","));

    eventJson.put("proxyaddrs", CollectionUtils.splitToSet(engineConfig.getProxyIp(), ","));

    // detectres is written only when there are results. The turn and proxy lists come from
    // comma-separated strings in engineConfig.
    if (!SdkEnvironmentLogger.isNullOrEmpty(results)) {
      JSONArray detectResult = new JSONArray();
      for (Object result : results) {
        if (result != null) {
          detectResult.put(((RtcNetDetectResult) result).toJsonObj());
        }
      }
      eventJson.put("detectres", detectResult);
    }

    return eventJson;
  }


  static class DetectResultHandler implements IRtcNetDetectHandler {

    private List results = new ArrayList();
    private int expectCount;
    private RtcConfig config;
    private NEMediaEngineConfig engineConfig;

    DetectResultHandler(RtcConfig config, NEMediaEngineConfig engineConfig, Set<Integer> types) {
      this.config = config;
      this.engineConfig = engineConfig;
      // Each address is detected once per type; for example, three addresses and two types give
      // six expected results.
      expectCount = config.detect.size() * types.size();
    }

    @Override
    public void onDetectResult(int code, RtcNetDetectResult result) {
      // Only code 200 results are kept. After any other code the list stays short of expectCount
      // and no event is posted. The equality test posts the event once, holding this handler's own
      // list.
      if (code == 200) {
        results.add(result);
      }
      if (expectCount == results.size()) {
        NrtcReport.addEvent(new NetDetectEvent(config, engineConfig, results));
      }
    }
  }


}

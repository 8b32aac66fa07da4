/*
 * Runs network detection against the LBS turn servers each time the client reaches LOGINED, once
 * registerObserver has subscribed it to online-status changes. Each run clears the earlier
 * results. The engine then delivers new results asynchronously through addResult. getResultsJson
 * later returns them as a JSON array string. All access to the result list goes through methods
 * synchronized on the single shared instance.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nrtc.engine.rawapi.IRtcNetDetectHandler;
import com.netease.nrtc.engine.rawapi.RtcNetDetectResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;

public class LbsTurnDetector {

    private static LbsTurnDetector INSTANCE = new LbsTurnDetector();

    public static LbsTurnDetector getInstance() {
        return INSTANCE;
    }

    private final String tag = "LbsTurnDetector";
    /**
     * Guarded by this instance's lock, since results arrive on engine callbacks while readers call
     * getResultsJson.
     */
    private List<String> results = new ArrayList<>();

    final synchronized void addResult(String result) {
        Logger.info(tag, "lbs turn detect result -> " + result);
        results.add(result);
    }

    final synchronized void detectLbsTurns() {
        Logger.info(tag, "detect lbs turns");
        results.clear();

        String[] servers = com.netease.nimlib.push.net.lbs.LbsManager.getInstance().getTurnServers();

        // Detection starts only when there are at least two servers. The HashSet drops duplicate
        // addresses, and only results with code 200 reach this handler.
        if (servers != null && servers.length > 1) {
            NetDetectHelper.startDetectWithHandler(new HashSet<>(Arrays.asList(servers)), new IRtcNetDetectHandler() {

                @Override
                public void onDetectResult(int code, RtcNetDetectResult result) {
                    if (result != null) {
                        addResult(result.toSimpleJson());
                    }
                }
            });
        }
    }

    private Observer<StatusCode> onlineStatusObserver = new Observer<StatusCode>() {
        @Override
        public void onEvent(StatusCode statusCode) {

            if (statusCode == StatusCode.LOGINED) {
                detectLbsTurns();
            }
        }
    };

    /**
     * Without this call, no detection ever runs. Passing true registers the observer rather than
     * removing it.
     */
    public void registerObserver() {
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver, true);
    }

    /**
     * Returns null while nothing has been collected, for example right after a run starts or when
     * fewer than two servers were available.
     */
    synchronized String getResultsJson() {
        if (results.isEmpty()) {
            return null;
        }

        JSONArray array = new JSONArray();
        for (String result : results) {
            array.put(result);
        }
        return array.toString();
    }


}

/*
 * Wraps INetDetectEngine behind static entry points that start, customise and stop network
 * detection. Each entry point uploads results with code 200 through AVChatService. Only
 * startDetect limits uploads, to one per 20 minutes, using a timestamp kept in the default
 * SharedPreferences, and only startDetect forwards every result, including failures, to an SDK
 * callback. startDetectWithHandler is the path LbsTurnDetector uses for turn servers.
 */
package com.netease.nimlib.avchat;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.netease.nimlib.NimClientContext;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.avchat.AVChatNetDetectCallback;
import com.netease.nimlib.util.storage.StorageType;
import com.netease.nimlib.util.storage.StorageUtils;
import com.netease.nrtc.engine.rawapi.INetDetectEngine;
import com.netease.nrtc.engine.rawapi.IRtcNetDetectHandler;
import com.netease.nrtc.engine.rawapi.RtcNetDetectResult;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public class NetDetectHelper {

    /**
     * 开始探测
     *
     * @param callback 探测结果回调
     */
    public static String startDetect(final int detectType, final AVChatNetDetectCallback callback) {
        // A detectType of -1 passes 0 instead of 5 as the argument before detectType. The engine's
        // returned string is passed straight back to the caller.
        return INetDetectEngine.startNetDetect(NimClientContext.getContext(), NimClientContext.getAppKey(), StorageUtils.getDirectoryByType(StorageType.TYPE_LOG), detectType == -1 ? 0 : 5, detectType, new IRtcNetDetectHandler() {
            @Override
            public void onDetectResult(int code, final RtcNetDetectResult result) {

                // 回调探测结果
                if (callback != null) {
                    // The callback receives every result, failed ones included, and result is
                    // dereferenced without a null check.
                    callback.onDetectResult(result.uuid, code, result.loss, result.rttMax, result.rttMin, result.rttAvg, result.rttMdev, result.detailInfo);
                }

                // shouldDetect is evaluated only after the code check, so failed detections do not
                // use up the 20-minute window.
                if (code == 200 && shouldDetect()) {
                    NIMClient.getService(AVChatService.class).uploadNetDetectResult(result.toJson());
                }
            }
        });
    }

    public static void setCustomServer(final String server) {
        INetDetectEngine.setCustomNetDetectServer(server);
    }

    /**
     * Each argument is a JSON array string; for example port "[80,443]" yields {80, 443}. Null or
     * empty arguments leave their set empty. A parse error is caught and printed, and detection
     * then never starts because the engine call sits inside the try.
     */
    public static void startCustomDetect(String host, String ip, String port, int detectType) {
        Set<String> hostSet = new HashSet<>();
        Set<String> ipSet = new HashSet<>();
        Set<Integer> portSet = new HashSet<>();
        try {
            if(!TextUtils.isEmpty(host)) {
                JSONArray array = new JSONArray(host);
                for (int i = 0; i < array.length(); i++) {
                    hostSet.add(array.getString(i));
                }
            }
            if(!TextUtils.isEmpty(ip)) {
                JSONArray array = new JSONArray(ip);
                for (int i = 0; i < array.length(); i++) {
                    ipSet.add(array.getString(i));
                }
            }
            if(!TextUtils.isEmpty(port)) {
                JSONArray array = new JSONArray(port);
                for (int i = 0; i < array.length(); i++) {
                    portSet.add(array.getInt(i));
                }
            }
            INetDetectEngine.startNetDetect(NimClientContext.getContext(), StorageUtils.getDirectoryByType(StorageType.TYPE_LOG), new IRtcNetDetectHandler() {
                @Override
                public void onDetectResult(int code, final RtcNetDetectResult result) {
                    if (code == 200) {
                        // Unlike startDetect, successful results here are uploaded every time,
                        // without the 20-minute limit.
                        NIMClient.getService(AVChatService.class).uploadNetDetectResult(result.toJson());
                    }
                }
            }, hostSet, ipSet, portSet, 0, detectType);
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void startDetectWithHandler(final Set<String> servers, final IRtcNetDetectHandler handler) {

        INetDetectEngine.startNetDetect(NimClientContext.getContext(), StorageUtils.getDirectoryByType(StorageType.TYPE_LOG), new IRtcNetDetectHandler() {

            @Override
            public void onDetectResult(int code, RtcNetDetectResult result) {
                // The handler sees only code 200 results, and it is called before the upload.
                if (code == 200) {
                    if (handler != null) {
                        handler.onDetectResult(code, result);
                    }
                    // 上报探测结果
                    NIMClient.getService(AVChatService.class).uploadNetDetectResult(result.toJson());
                }
            }
        }, servers, 0, 0, 2000);
    }


    /**
     * 停止探测
     *
     * @param uuid 探测任务的唯一标识符
     */
    public static void stopDetect(String uuid) {
        INetDetectEngine.stopNetDetect(uuid);
    }

    // 网络探测是否要进行
    // 20 minutes 内只做一次
    static boolean shouldDetect() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(NimClientContext.getContext());
        long lastTime = pref.getLong("netdetect_frequency", 0l);
        if ((System.currentTimeMillis() - lastTime) >= 20 * 60 * 1000) {
            pref.edit().putLong("netdetect_frequency", System.currentTimeMillis()).commit();
            return true;
        }

        return false;
    }
}

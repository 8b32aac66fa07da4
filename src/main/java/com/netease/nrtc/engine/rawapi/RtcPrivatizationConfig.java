/*
 * Loads private-deployment server addresses from a server.conf file in the app's assets and maps
 * its JSON keys onto an RtcServerAddresses object. getServerAddress calls getConfig, which reads
 * the whole asset into one string, then parses it with JSONObject and copies each known key into a
 * field. A null result means no usable config: no context, no file, or an empty file. A non-null
 * result can still have null fields, for keys that are absent or when parsing fails partway.
 */
package com.netease.nrtc.engine.rawapi;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * @Description: 私有云配置类
 */
public class RtcPrivatizationConfig {
    /**
     * JSON key names expected in server.conf; each is read once by getServerAddress, and a key
     * missing from the file leaves the matching field null.
     */
    private static final String KEY_NRTC_SERVER = "nrtc_server";
    private static final String KEY_NETDETECT_SERVER = "netdetect_server";
    private static final String KEY_KIBANA_SERVER = "kibana_server";
    private static final String KEY_STATISTIC_SERVER = "statistic_server";
    private static final String KEY_NRTC_ROOMSERVER = "nrtc_roomserver";
    private static final String KEY_COMPAT_SERVER = "compat_server";
    private static final String KEY_NRTC_NOS_LBS = "nrtc_nos_lbs_server";
    private static final String KEY_NRTC_NOS_DEFAULT_UPLOAD_SERVER = "nrtc_nos_default_upload_server";
    private static final String KEY_NRTC_GET_NOS_TOKEN_SERVER = "nrtc_get_nos_token_server";
    private static final String KEY_NRTC_GET_RELOGIN_CONFIG_SERVER = "nrtc_get_relogin_config_server";
    private static final String KEY_REPORT_SERVER = "report_server";

    /**
     * 取得服务器地址
     */
    public static RtcServerAddresses getServerAddress(Context context) {
        String config = getConfig(context);
        if (config == null)
            return null;
        // Created before parsing so that a malformed file still yields a non-null object, keeping
        // every field set before the failure and leaving the rest null.
        RtcServerAddresses privatizationServerAddresses = new RtcServerAddresses();
        try {
            JSONObject jsonObject = new JSONObject(config);
            privatizationServerAddresses.channelServer = jsonObject.optString(
                    RtcPrivatizationConfig.KEY_NRTC_SERVER, null);
            privatizationServerAddresses.roomServer = jsonObject.optString(
                    RtcPrivatizationConfig.KEY_NRTC_ROOMSERVER, null);
            // Key and field names do not line up here: statisticsServer is taken from
            // kibana_server and, in the next statement, functionServer from statistic_server.
            privatizationServerAddresses.statisticsServer = jsonObject.optString(
                    RtcPrivatizationConfig.KEY_KIBANA_SERVER, null);
            privatizationServerAddresses.functionServer = jsonObject.optString(
                    RtcPrivatizationConfig.KEY_STATISTIC_SERVER, null);
            privatizationServerAddresses.netDetectServer = jsonObject.optString(
                    RtcPrivatizationConfig.KEY_NETDETECT_SERVER, null);
            privatizationServerAddresses.compatServer = jsonObject.optString(
                    RtcPrivatizationConfig.KEY_COMPAT_SERVER, null);
            privatizationServerAddresses.nosLbsServer = jsonObject.optString(
                    RtcPrivatizationConfig.KEY_NRTC_NOS_LBS, null);
            privatizationServerAddresses.nosDefaultUploadSever = jsonObject.optString(
                    RtcPrivatizationConfig.KEY_NRTC_NOS_DEFAULT_UPLOAD_SERVER, null);
            privatizationServerAddresses.nosTokenServer = jsonObject.optString(
                    RtcPrivatizationConfig.KEY_NRTC_GET_NOS_TOKEN_SERVER, null);
            privatizationServerAddresses.reLoginConfigServer = jsonObject.optString(
                    RtcPrivatizationConfig.KEY_NRTC_GET_RELOGIN_CONFIG_SERVER, null);
            privatizationServerAddresses.reportServer = jsonObject.optString(
                    RtcPrivatizationConfig.KEY_REPORT_SERVER, null);
        } catch (Exception e) {
            // A parse error is only printed, so the caller cannot tell a bad file from one that
            // simply omits keys.
            e.printStackTrace();
        }
        return privatizationServerAddresses;
    }

    /**
     * 取得配置文件
     */
    private static String getConfig(Context context) {
        // Returns the asset text with line breaks removed, or null when the context is null,
        // server.conf is not in the asset root, the file is empty, or an IOException occurs before
        // the text buffer exists.
        if (context == null) return null;
        BufferedReader bufferedReader = null;
        StringBuffer buffer = null;
        try {
            AssetManager assetManager = context.getAssets();
            // Checking the root asset listing first avoids the IOException that open would throw
            // for a missing file.
            if (!Arrays.asList(assetManager.list("")).contains("server.conf")) {
                return null;
            }
            bufferedReader = new BufferedReader(new InputStreamReader(assetManager.open("server.conf")));
            String temp;
            buffer = new StringBuffer();
            while ((temp = bufferedReader.readLine()) != null) {
                // readLine strips line terminators, so lines are joined directly; JSON tolerates
                // this between tokens.
                buffer.append(temp);
            }
            if (TextUtils.isEmpty(buffer)) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ignore) {
                }
            }
        }
        // buffer stays null only when an IOException was thrown before it was created; an error
        // during reading returns whatever lines were already appended.
        if (buffer == null) {
            return null;
        }
        return buffer.toString();
    }
}

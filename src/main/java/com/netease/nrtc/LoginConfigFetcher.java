/*
 * Fetches replacement turn and proxy addresses for one user and channel from the rejoin endpoint,
 * and merges them into the caller's RtcConfig. fetchConfig moves the work onto the shared room
 * thread. There requestConfig makes a blocking HTTP POST and runs its failure checks in a fixed
 * order. Every outcome, success or failure, ends in onConfigResult, which logs it and returns the
 * code and config on the UI thread. REJOIN_URL is static, so a setRejoinUrl call changes the
 * endpoint for every later request.
 */
package com.netease.nrtc;

import com.netease.nrtc.engine.impl.ServerConfigResponse;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.utility.SdkEnvironmentLogger;
import com.netease.nrtc.utility.SharedHandlerThread;
import com.netease.yunxin.base.http.HttpStack;
import com.netease.yunxin.base.http.URIUtils;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;

class LoginConfigFetcher {

    /**
     * Static and mutable; only setRejoinUrl replaces it.
     */
    private static String REJOIN_URL = "https://rtc-service.example/nrtc/rejoin.action";

    // 单例
    private LoginConfigFetcher() {
    }

    public static LoginConfigFetcher getInstance() {
        return LoginConfigFetcher.InstanceHolder.INSTANCE;
    }

    /**
     * Code 200 is logged at info level and any other code at error level. The callback is then
     * posted to the UI thread, so callers are never invoked on the room thread. With a null
     * callback the outcome is only logged.
     */
    private void onConfigResult(int code, String msg, ConfigCallback callback, RtcConfig config) {
        if (code == 200) {
            Trace.i("NRtcEngineNewLoginConfigFetcher", msg);
        } else {
            Trace.e("NRtcEngineNewLoginConfigFetcher", msg);
        }

        if (callback != null) {
            ThreadUtils.runOnUiThread(() -> notifyConfig(callback, code, config));
        }
    }

    private static void notifyConfig(final ConfigCallback callback, final int code, final RtcConfig config) {
        callback.config(code, config);
    }

    /**
     * A value is stored only when SdkEnvironmentLogger.isHttpUrl accepts it; otherwise the
     * previous URL stays in place.
     */
    public static void setRejoinUrl(final String rejoinUrl) {
        if (SdkEnvironmentLogger.isHttpUrl(rejoinUrl)) {
            REJOIN_URL = rejoinUrl;
        }
    }

    private void requestConfig(String appKey, RtcConfig config, ConfigCallback callback) {
        Trace.i("NRtcEngineNewLoginConfigFetcher", "start request");

        // Values are joined raw and encoded below; if encoding throws, the message is logged and
        // the unencoded string is sent as is.
        String urlParams = "appkey=" + appKey + "&uid=" + config.userId + "&channelId=" + config.channel;

        try {
            urlParams = URIUtils.encodeQuery(urlParams, "UTF-8");
        } catch (Exception e) {
            Trace.e("NRtcEngineNewLoginConfigFetcher", e.getMessage());
        }

        HttpStack.HttpStackResponse httpRet;

        // Synchronous call with 5000 as its timeout argument, so it blocks the room thread until
        // it returns.
        httpRet = HttpStack.doPost(REJOIN_URL + "?" + urlParams, 5000);

        int code = httpRet.code;
        // A non-200 HTTP status is passed straight through as the callback code.
        if (code != 200) {
            onConfigResult(code, "request http err , code : " + code, callback, config);
            return;
        }

        // Both local failures report code 1: an unparseable body and a response with no usable
        // address. The callback cannot tell them apart by code alone.
        int desParseCode = 1;
        String desParseErr = null;

        ServerConfigResponse serverConfigResponse = null;
        try {
            serverConfigResponse = new ServerConfigResponse();
            serverConfigResponse.parse(httpRet.result);
        } catch (Exception e) {
            serverConfigResponse = null;
            desParseErr = e.getMessage();
        }

        if (serverConfigResponse == null) {
            onConfigResult(desParseCode, "code : " + desParseCode + ", exception : " + desParseErr + " , desc : " + "parse config exception " + desParseErr, callback, config);

            return;
        }

        // The server's own code inside the body is checked separately from the HTTP status, and
        // its value is forwarded on failure.
        if (serverConfigResponse.getCode() != 200) {
            desParseErr = "check config err : " + serverConfigResponse.getCode() + " # " + serverConfigResponse.getDesc();

            onConfigResult(serverConfigResponse.getCode(), "code : " + serverConfigResponse.getCode() + " , desc : " + desParseErr, callback, config);

            return;
        }

        RtcConfig httpConfig = serverConfigResponse.getConfig();

        // At least one of the three addresses must be non-empty for the response to count as
        // usable.
        if (SdkEnvironmentLogger.isNullOrEmpty(httpConfig.turn) &&
                SdkEnvironmentLogger.isNullOrEmpty(httpConfig.proxy) &&
                SdkEnvironmentLogger.isNullOrEmpty(httpConfig.reproxy)) {
            desParseErr = "parser request config success , but  all empty";

            onConfigResult(desParseCode, "code : " + desParseCode + " , desc : " + desParseErr, callback, config);

            return;
        }

        Trace.d("NRtcEngineNewLoginConfigFetcher", "re login new config ret : " + httpRet.result);

        // The merge goes field by field. For example, a response with turn set and proxy and
        // reproxy empty replaces only config.turn, and the caller's earlier proxy values remain.
        // The passed-in object is modified and then handed back in the callback.
        if (!SdkEnvironmentLogger.isNullOrEmpty(httpConfig.turn)) {
            config.turn = httpConfig.turn;
        }

        if (!SdkEnvironmentLogger.isNullOrEmpty(httpConfig.proxy)) {
            config.proxy = httpConfig.proxy;
        }

        if (!SdkEnvironmentLogger.isNullOrEmpty(httpConfig.reproxy)) {
            config.reproxy = httpConfig.reproxy;
        }

        // getCode() is 200 at this point, so the callback reports success.
        onConfigResult(serverConfigResponse.getCode(), "parse config success ", callback, config);
    }

    private void fetchConfigAsync(String appKey, RtcConfig config, ConfigCallback callback) {
        requestConfig(appKey, config, callback);
    }

    void fetchConfig(final String appKey, final RtcConfig config, final ConfigCallback callback) {
        // fetchConfig returns before the request starts; requestConfig runs later on the room
        // thread's handler.
        ThreadUtils.runOnThread(SharedHandlerThread.getRoomThread().getHandler(), () -> fetchConfigAsync(appKey, config, callback));
    }

    interface ConfigCallback {
        void config(int code, RtcConfig config);
    }

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and JVM class
     * initialisation makes that creation thread-safe.
     */
    static class InstanceHolder {
        static final LoginConfigFetcher INSTANCE = new LoginConfigFetcher();
    }
}

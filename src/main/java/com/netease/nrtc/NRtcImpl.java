/*
 * Connects the public SDK calls to an internal IRtcEngine and passes the engine's IRtcEventHandler
 * events back to the app's NRtcCallback. Some events go only to a callback that is an
 * NRtcCallbackEx. Joining happens in two stages. joinChannel moves an atomic state from idle to
 * joining and queues an HTTP POST on a shared room thread; that POST fetches the channel
 * configuration with retries and backoff, and the parsed config is then patched with local
 * settings and handed to the engine on the main thread. Parameter setters store session options in
 * fields that the next join request reads. After dispose the engine and callback are cleared, so
 * most calls return fallback values.
 */
package com.netease.nrtc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.netease.nrtc.debug.NRtcDebugBridge;
import com.netease.nrtc.debug.NRtcDebugBridgeDevOnly;
import com.netease.nrtc.debug.NRtcDebugBridgeNop;
import com.netease.nrtc.device.DeviceUtils;
import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.engine.impl.ServerConfigResponse;
import com.netease.nrtc.engine.rawapi.INetDetectEngine;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcNetworkProxy;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.engine.rawapi.RtcPrivatizationConfig;
import com.netease.nrtc.engine.rawapi.RtcServerAddresses;
import com.netease.nrtc.sdk.EngineConfig;
import com.netease.nrtc.sdk.NRtc;
import com.netease.nrtc.sdk.NRtcCallback;
import com.netease.nrtc.sdk.NRtcCallbackEx;
import com.netease.nrtc.sdk.NRtcEx;
import com.netease.nrtc.sdk.NRtcNetworkProxy;
import com.netease.nrtc.sdk.NRtcParameters;
import com.netease.nrtc.sdk.NRtcRoomServerCallback;
import com.netease.nrtc.sdk.NRtcServerAddresses;
import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.audio.IPlayAudioCallBack;
import com.netease.nrtc.sdk.audio.IRemoteAudioCallBack;
import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.utility.SdkEnvironmentLogger;
import com.netease.nrtc.utility.EnvironmentUtil;
import com.netease.nrtc.utility.network.NetworkInfo2;
import com.netease.nrtc.utility.SharedHandlerThread;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.yunxin.base.crypto.MD5;
import com.netease.yunxin.base.http.HttpStack;
import com.netease.yunxin.base.http.URIUtils;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Checker;
import com.netease.yunxin.base.utils.FileUtils;
import com.netease.yunxin.base.utils.StringUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class NRtcImpl extends NRtcEx implements IRtcEventHandler {

    /**
     * Static, so every instance in the process shares it. It can be replaced by
     * loadServerFromMetaData, by the constructor's custom addresses or by the
     * "key_session_private_server" parameter, and the last write applies to all later requests.
     */
    private static String channelInfoUrl = "https://nrtc.netease.im/nrtc/getChannelInfos.action";

    /**
     * Holds the fixed inputs of one join attempt. performRequest calls buildUrl on it again for
     * each retry, so the timestamp, signature and network type are taken fresh each time.
     */
    static class ChannelInfoRequest {
        private final long uid;
        private final String channelName, secureKey, appKey;
        private final boolean multiMode, liveFlag;

        /**
         * The first argument is the security code, which requestJoin passes as its secureKey. Note
         * that the argument order differs from the field order.
         */
        ChannelInfoRequest(String securityCode, String channelName, long uid, String appKey, boolean isMulti, boolean live) {
            this.uid = uid;
            this.channelName = channelName;
            this.secureKey = securityCode;
            this.appKey = appKey;
            this.multiMode = isMulti;
            this.liveFlag = live;
        }

        /**
         * Hashes the text "app.uid.curTime". For example, app "k", uid 42 and time 1000 hash the
         * string "k.42.1000".
         */
        private String md5Sign(String app, long uid, long curTime) {
            return MD5.md5(app + '.' + uid + '.' + curTime);
        }

        private String buildQueryString(String app, long uid, String secureKey, Map<String, String> params) {
            // Whole seconds since the epoch. The same value is sent as curtime and is used in the
            // MD5 signature, so both agree for one attempt.
            long time = System.currentTimeMillis() / 1000L;
            // A non-empty secure key is sent as the checksum unchanged; otherwise the computed
            // signature is sent. buildParams sets secureType to match: 1 with a key, 2 without
            // one.
            String checksum = !StringUtils.isEmpty(secureKey) ? secureKey : md5Sign(app, uid, time);
            StringBuilder builder = new StringBuilder();
            builder.append("appkey").append('=').append(app).append("&checksum")
                    .append('=').append(checksum).append("&curtime").append('=').append(time);
            // The extra fields follow appkey, checksum and curtime in HashMap iteration order,
            // which is unspecified. Values are not escaped here; buildUrl encodes the whole string
            // afterwards.
            for (Map.Entry<String, String> p : params.entrySet()) {
                builder.append('&').append(p.getKey()).append('=').append(p.getValue());
            }
            // Only the first two and last two characters of the checksum reach the log.
            Trace.i("NRtcImpl", "curtime->" + time + ", sum->" + checksum.substring(0, 2) + "***" +
                    checksum.substring(checksum.length() - 2, checksum.length()));
            return builder.toString();
        }

        /**
         * Builds every query field except appkey, checksum and curtime, and logs them in a single
         * line. osType and webrtc are constants; the rest comes from the request fields, the SDK
         * version and the context.
         */
        private Map<String, String> buildParams(Context context) {
            final Map<String, String> params = new HashMap<>();
            params.put("uid", "" + uid);
            params.put("channelName", channelName);
            params.put("osType", "2");
            params.put("secureType", (StringUtils.isEmpty(secureKey) ? "2" : "1"));
            // Sent as versionName followed by a dot and versionCode, taken from NRtc.version().
            params.put("version", NRtc.version().versionName + '.' + NRtc.version().versionCode);
            // Maps NetworkInfo2's network type codes to netType values: 20→4, 30→3, 40→2, 10→5,
            // 50→1 and 0→0. Any other code leaves netType out of the request entirely.
            switch (NetworkInfo2.getNetworkType(context)) {
                case 20:
                    params.put("netType", "4");
                    break;
                case 30:
                    params.put("netType", "3");
                    break;
                case 40:
                    params.put("netType", "2");
                    break;
                case 10:
                    params.put("netType", "5");
                    break;
                case 50:
                    params.put("netType", "1");
                    break;
                case 0:
                    params.put("netType", "0");
                    break;
                default:
                    break;
            }
            // mode is "2" for multi-session mode and "1" otherwise.
            params.put("mode", multiMode ? "2" : "1");
            // live is "1" only when multi mode is also on. For example, liveFlag true with
            // multiMode false still sends "0".
            params.put("live", (multiMode && liveFlag) ? "1" : "0");
            params.put("webrtc", "1");
            params.put("deviceid", DeviceUtils.getAndroidId(context));
            params.put("pkgName", context.getPackageName());
            StringBuilder builder = new StringBuilder().append("{ ");
            // Debuggable builds log the full app key. Other builds log only the first three and
            // last three characters with "***" between them.
            builder.append("appkey:").append(EnvironmentUtil.isDebuggable(context) ? appKey :
                    appKey.substring(0, 3) + "***" + appKey.substring(appKey.length() - 3)).append(' ');
            for (Map.Entry<String, String> p : params.entrySet()) {
                builder.append(p.getKey()).append(':').append(p.getValue()).append(' ');
            }
            builder.append('}');
            Trace.i("NRtcImpl", builder.toString());
            return params;
        }

        /**
         * Called on each attempt. It returns null when encoding throws or yields an empty string,
         * and performRequest treats that null as a final "encode query failed" error.
         */
        String buildUrl(Context context) {
            String qString = buildQueryString(appKey, uid, secureKey, buildParams(context));
            String encodeQuery = null;
            try {
                encodeQuery = URIUtils.encodeQuery(qString, "UTF-8");
            } catch (Exception e) {
                Trace.e("NRtcImpl", e.getMessage());
            }
            // Reads the static channelInfoUrl at call time, so a URL changed during the retry loop
            // is used from the next attempt onward.
            return StringUtils.isEmpty(encodeQuery) ? null : (channelInfoUrl + '?' + encodeQuery);
        }
    }

    /**
     * Handed to LoginConfigFetcher by onReloginCallback. handleReloginConfig applies the fetched
     * config to the engine only when the result code is HTTP 200.
     */
    private LoginConfigFetcher.ConfigCallback reloginCallback = (code, config) -> {
        handleReloginConfig(code, config);
    };

    /**
     * Join lifecycle: 1 idle, 2 join requested, 3 engine joined, 4 leaving. joinChannel moves 1→2
     * with compareAndSet, so only one request can start from idle. doJoinChannel moves 2→3.
     * leaveChannel tries 3→4 and then always resets to 1.
     */
    private AtomicInteger joinState;
    /**
     * Set through applyParameters. It is copied into each ChannelInfoRequest as the mode and live
     * flags when requestJoin runs.
     */
    private boolean multiSessionMode = false;
    /**
     * The three recording flags are ANDed with the server's record permission on each successful
     * join. Once the server denies recording they stay false until a parameter sets them again.
     */
    private boolean serverAudioRecord = false;
    private boolean serverVideoRecord = false;
    private boolean recordSpeaker = false;

    private boolean liveMode = false;
    /**
     * Written on the room thread in performRequest and read by onJoinedChannel, which may run on
     * another thread; volatile makes the write visible there.
     */
    private volatile long channelId;
    /**
     * Applied to the server config only when it is false and the package check passes. When true,
     * the server's p2p value is kept.
     */
    private boolean p2pEnabled = true;

    /**
     * Main-looper handler. It delivers join errors and room-server results and runs the engine
     * join.
     */
    private Handler mainHandler;
    private Context appContext;
    private NRtcCallback callback;
    private IRtcEngine mEngine;
    private String logPath;
    private String appKey;
    /**
     * Sent as an X-Forwarded-For header on channel-info requests when non-empty. applyParameters
     * sets it only when the package check passes.
     */
    private String forwardedIp;
    private NRtcDebugBridge debugBridge;
    private NRtcNetworkProxy networkProxy = null;
    /**
     * Taken from elapsedRealtime at the start of joinChannel and passed to the engine's
     * joinChannel once the config arrives.
     */
    private long joinStartTime;

    /***
     * 构造函数
     */
    public NRtcImpl(Context context, String appKey, String logDir, NRtcCallback callback, EngineConfig conf) {
        // Context and callback must be non-null; appKey and logDir are not checked here. A failed
        // check is logged and rethrown through sneakyThrow as a checked Exception with the same
        // message.
        try {
            Checker.checkArgument(context != null, "Context is null");
            Checker.checkArgument(callback != null, "Callback is null");
        } catch (Exception e) {
            Log.e("NRtcImpl", "exception -> " + e);
            throw sneakyThrow(new Exception(e.getMessage()));
        }
        // The bridge is chosen by build type and also stored in the static
        // EngineConfig2.debugBridge, so that static field holds the bridge of the most recently
        // constructed instance.
        debugBridge = EnvironmentUtil.isDevBuild() ?
                new NRtcDebugBridgeDevOnly() : new NRtcDebugBridgeNop();
        EngineConfig2.debugBridge = debugBridge;
        joinState = new AtomicInteger(1);
        this.callback = callback;
        this.appKey = appKey;
        // Storing the application context, not the given one, keeps an Activity from being held by
        // the engine's lifetime.
        this.appContext = context.getApplicationContext();
        // resolveLogPath reads appContext, so it must run after the assignment above.
        this.logPath = resolveLogPath(logDir);
        // A null config is replaced with the builder's defaults, so the conf getters below are
        // always called on a non-null object.
        if (conf == null) {
            conf = new EngineConfig.Builder().build();
        }
        // Uses the caller's addresses when given; otherwise it uses the privatization config read
        // from the context, which may be null.
        final RtcServerAddresses addresses = toRtcServerAddresses(conf.getServerAddresses(), context);
        // This instance is registered as the engine's event handler, so engine events arrive at
        // the on* methods below.
        mEngine = IRtcEngine.create(appContext, appKey, logPath, conf.isLowEnergy(), conf.getOsType(), addresses, this);
        mainHandler = new Handler(Looper.getMainLooper());

        // The metadata URL is applied first so that an http URL from custom addresses can
        // overwrite it below. That gives the priority order stated in the next comment.
        loadServerFromMetaData();
        //如果用户带有私有化配置则使用用户配置，优先级：NRtcServerAddresses > com.netease.nrtc.server > default
        if (addresses != null) {
            // Only values that isHttpUrl accepts replace the channel-info and net-detect servers.
            // The relogin URL below is set whenever addresses exist, even if it is null.
            if (SdkEnvironmentLogger.isHttpUrl(addresses.channelServer)) {
                channelInfoUrl = addresses.channelServer;
            }
            if (SdkEnvironmentLogger.isHttpUrl(addresses.netDetectServer)) {
                INetDetectEngine.setCustomNetDetectServer(addresses.netDetectServer);
            }
            LoginConfigFetcher.setRejoinUrl(addresses.reLoginConfigServer);
        }
    }

    // 抛出受检异常而无需在签名中声明
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to a type parameter is erased, so the Throwable is thrown unchanged even when
        // it is checked. The RuntimeException return type lets callers write "throw
        // sneakyThrow(...)".
        throw (T) thrown;
    }

    //异步请求频道信息
    private int requestJoin(final String secureKey, final String channelName, final long uid) {
        // The request captures secureKey, name, uid, appKey and both mode flags now.
        // performRequest reads the URL, forwarded IP, p2p flag, proxy and recording flags later,
        // when it runs.
        final ChannelInfoRequest req = new ChannelInfoRequest(secureKey, channelName, uid, appKey, multiSessionMode, liveMode);
        ThreadUtils.runOnThread(SharedHandlerThread.getRoomThread().getHandler(), () -> runRequest(req));
        // 0 only means the request was queued. The outcome arrives later through onError or the
        // engine's join callbacks.
        return 0;
    }

    /**
     * 构造地址对象
     */
    private static RtcServerAddresses toRtcServerAddresses(NRtcServerAddresses addresses, Context context) {
        // Copies each field of the public address type into the engine's address type. Without
        // custom addresses it falls back to the privatization config, which may return null.
        RtcServerAddresses rtcServerAddress;
        if (addresses != null) {
            rtcServerAddress = new RtcServerAddresses();
            rtcServerAddress.channelServer = addresses.channelServer;
            rtcServerAddress.compatServer = addresses.compatServer;
            rtcServerAddress.functionServer = addresses.functionServer;
            rtcServerAddress.netDetectServer = addresses.netDetectServer;
            rtcServerAddress.roomServer = addresses.roomServer;
            rtcServerAddress.statisticsServer = addresses.statisticsServer;
            rtcServerAddress.nosLbsServer = addresses.nosLbsServer;
            rtcServerAddress.nosDefaultUploadSever = addresses.nosDefaultUploadSever;
            rtcServerAddress.nosTokenServer = addresses.nosTokenServer;
            rtcServerAddress.reLoginConfigServer = addresses.reLoginConfigServer;
            rtcServerAddress.reportServer = addresses.reportServer;
        } else {
            rtcServerAddress = RtcPrivatizationConfig.getServerAddress(context);
        }
        return rtcServerAddress;
    }

    /**
     * Tries the caller's directory first and creates it if needed; any failure falls back
     * silently. The fallback is the external "log" files directory when it exists and
     * WRITE_EXTERNAL_STORAGE is not denied (-1 is PERMISSION_DENIED). Otherwise it is a private
     * app directory named "log".
     */
    private String resolveLogPath(String logDir) {
        String logFilePath_t = null;
        if (StringUtils.isNotEmpty(logDir)) {
            try {
                final File file = new File(logDir);
                FileUtils.forceMkdir(file);
                logFilePath_t = file.getAbsolutePath();
            } catch (Exception ignore) {
            }
        }
        if (StringUtils.isEmpty(logFilePath_t)) {
            final File appPath = appContext.getExternalFilesDir("log");
            if (appPath != null && -1 != appContext.getPackageManager()
                    .checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", appContext.getPackageName())) {
                logFilePath_t = appPath.getAbsolutePath();
            } else {
                logFilePath_t = appContext.getDir("log", Context.MODE_PRIVATE).getAbsolutePath();
            }
        }
        return logFilePath_t;
    }

    /**
     * Logs the error as scope#status before forwarding it. It does nothing after dispose has
     * cleared the callback.
     */
    private void notifyError(int scope, int status) {
        if (callback != null) {
            Trace.e("NRtcImpl", "onError(" + scope + '#' + status + ')');
            callback.onError(scope, status);
        }
    }

    /**
     * Reads the "com.netease.nrtc.server" meta-data entry from the application manifest; a
     * non-empty value replaces the static channel-info URL. Any exception is only logged.
     */
    private void loadServerFromMetaData() {
        try {
            ApplicationInfo app = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            if (app != null) {
                if (app.metaData != null) {
                    final String server = app.metaData.getString("com.netease.nrtc.server");
                    if (StringUtils.isNotEmpty(server)) {
                        channelInfoUrl = server;
                    }
                }
            }
        } catch (Throwable e) {
            Trace.e("NRtcImpl", e.getMessage());
        }
    }

    /**
     * Results other than HTTP 200 are ignored, and the engine keeps its previous login config.
     */
    private void handleReloginConfig(final int result, RtcConfig config) {
        if (result == HttpURLConnection.HTTP_OK) {
            if (mEngine != null) {
                mEngine.setNewLoginConfig(config);
            }
        }
    }

    /**
     * Gives text for statuses 3104 and 3102. Any other status gets an empty message.
     */
    private static String audioMixingMessage(int status) {
        switch (status) {
            case 3104:
                return "audio mixing finished";
            case 3102:
                return "audio mixing error";
        }
        return "";
    }

    /**
     * Runs on the room thread. It makes up to four POST attempts, classifies the last outcome, and
     * either posts an error to the main thread or configures the engine and queues the join.
     */
    private void performRequest(ChannelInfoRequest req) {
        Trace.i("NRtcImpl", "request with req");
        HttpStack.HttpStackResponse response = null;
        ServerConfigResponse configInfo = null;
        // retry starts at -1 so that the first increment yields attempt 0.
        int retry = -1, errCode = 0, status = 0, httpCode = 0;
        String errString = "";
        do {
            // At the top of each pass the previous response is checked. An HTTP 200 ends the loop
            // with no error, and its body is parsed below.
            if ((response != null && response.code == HttpURLConnection.HTTP_OK)) {
                errCode = status = 0;
                errString = "";
                break;
            }
            retry++;
            // After four attempts (retry 0 to 3) the loop stops without setting an error. The last
            // response, or null, is then classified below like any other.
            if (retry >= 4) {
                errCode = status = 0;
                errString = "";
                break;
            }
            // Backoff before each attempt: 0, 800, 1600 and 3200 ms for retry 0 to 3, which adds
            // up to 5600 ms of sleeping across all four attempts.
            int delay = 400;
            switch (retry) {
                case 0:
                    delay = 0;
                    break;
                case 1:
                    delay *= 2;
                    break;
                case 2:
                    delay *= 4;
                    break;
                case 3:
                    delay *= 8;
                    break;
            }
            Trace.i("NRtcImpl", "request rtc info delay: " + delay);
            if (delay > 0) {
                try {
                    // If interrupted, the stack trace is printed and the attempt goes ahead at
                    // once. Catching InterruptedException clears the thread's interrupt flag.
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The URL is rebuilt on every attempt, so each POST carries a fresh curtime and
            // signature.
            final String reqUrlWithParams = req.buildUrl(appContext);
            // An encoding failure is not retried. It reports scope 1 with status -1.
            if (TextUtils.isEmpty(reqUrlWithParams)) {
                errCode = 1;
                errString = "encode query failed";
                status = -1;
                break;
            }
            final Map<String, String> header = new HashMap<>();
            if (!TextUtils.isEmpty(forwardedIp)) header.put("X-Forwarded-For", forwardedIp);
            // The query travels in the URL, so the body is null. The last argument is the timeout
            // value passed to HttpStack.
            response = HttpStack.doPost(reqUrlWithParams, header, null, 5000);
        } while (true);

        // Classification, all reported with scope 1: no response → status -2; HTTP code other than
        // 200 → that code; body that cannot be parsed → -3; body code other than 200 → the body's
        // code. Only a 200 response whose body code is also 200 reaches the join path.
        if (errCode == 0) {
            if (response == null) {
                status = -2;
                errString = "http response is null";
                errCode = 1;
            } else if (response.code != HttpURLConnection.HTTP_OK) {
                errCode = 1;
                status = response.code;
                errString = "http failed ->" + response.code;
            } else {
                String except = "";
                try {
                    // A parse exception leaves configInfo null, and its message is appended to the
                    // logged error text.
                    configInfo = new ServerConfigResponse(response.result);
                } catch (Exception e) {
                    except = e.getMessage();
                }
                if (configInfo == null) {
                    status = -3;
                    errCode = 1;
                    errString = "parse config failed " + except;
                } else if (configInfo.getCode() != HttpURLConnection.HTTP_OK) {
                    errCode = 1;
                    status = configInfo.getCode();
                    errString = "get config ->" + configInfo.getCode() + " # " + configInfo.getDesc();
                }
            }
        }
        // The error goes to the main thread, where postError calls notifyError(1, status). For
        // example, an HTTP 503 on the last attempt arrives as onError(1, 503).
        if (errCode != 0) {
            Trace.e("NRtcImpl", "joint channel error {" + errString + '}');
            if (mainHandler != null) {
                final int errCode_t = errCode, status_t = status;
                mainHandler.post(() -> postError(errCode_t, status_t));
            }
        } else {
            // channelId is kept for onJoinedChannel. The local uid overrides whatever the server
            // returned, and the user types and encryption type are forced to fixed values.
            RtcConfig config = configInfo.getConfig();
            channelId = config.channel;
            config.userId = req.uid;
            config.userType = config.peerUserType = 3;
            config.encrypt_type = 0;
            // The recording flags may only narrow. For example, serverAudioRecord true with
            // isRecord() false becomes false and stays false for later joins.
            serverAudioRecord &= configInfo.isRecord();
            serverVideoRecord &= configInfo.isRecord();
            recordSpeaker &= configInfo.isRecord();
            // The recording flags go to the engine through parameters before the join is queued,
            // so the join already sees them.
            final RtcParameters params = new RtcParameters();
            params.setObject("key_server_audio_record", serverAudioRecord);
            params.setObject("key_server_video_record", serverVideoRecord);
            params.setObject("key_server_record_speaker", recordSpeaker);
            // p2p is forced off only when it was disabled by parameter and the package check
            // passes. Otherwise the server's setting is used.
            if (!p2pEnabled && EnvironmentUtil.isNimOrNrtcPackage(appContext)) {
                config.p2p = p2pEnabled;
            }
            // Copies the public proxy settings field by field into the engine's proxy type. They
            // are read at request time, so setNetworkProxy takes effect from the next successful
            // config fetch.
            if (networkProxy != null) {
                RtcNetworkProxy proxy = new RtcNetworkProxy();
                proxy.scheme = networkProxy.scheme;
                proxy.userName = networkProxy.userName;
                proxy.userPassword = networkProxy.userPassword;
                proxy.host = networkProxy.host;
                proxy.port = networkProxy.port;
                config.networkProxy = proxy;
            }
            if (mEngine != null) mEngine.setParameters(params);
            joinWithConfig(config);
        }
    }

    /**
     * Moves the join onto the main handler's thread through ThreadUtils. doJoinChannel then checks
     * the join state there.
     */
    private void joinWithConfig(RtcConfig config) {
        ThreadUtils.runOnThread(mainHandler, () -> doJoinChannel(config));
    }

    /**
     * Only keys present in the parameters change fields; absent keys keep their old values. The
     * p2p, private-server and forwarded-IP keys are removed from the raw map after being read, so
     * the engine never receives them. The remaining keys are still passed on by the callers.
     */
    private void applyParameters(NRtcParameters parameters) {
        final RtcParameters _p = parameters.getRawParameters();
        if (_p.containsKey("key_session_multi_mode")) {
            multiSessionMode = parameters.getBoolean(NRtcParameters.KEY_SESSION_MULTI_MODE);
        }
        if (_p.containsKey("key_server_audio_record")) {
            serverAudioRecord = parameters.getBoolean(NRtcParameters.KEY_SERVER_AUDIO_RECORD);
        }
        if (_p.containsKey("key_server_video_record")) {
            serverVideoRecord = parameters.getBoolean(NRtcParameters.KEY_SERVER_VIDEO_RECORD);
        }
        if (_p.containsKey("key_server_record_speaker")) {
            recordSpeaker = parameters.getBoolean(NRtcParameters.KEY_SERVER_RECORD_SPEAKER);
        }
        if (_p.containsKey("key_session_live_mode")) {
            liveMode = parameters.getBoolean(NRtcParameters.KEY_SESSION_LIVE_MODE);
        }
        if (_p.containsKey("key_net_p2p")) {
            p2pEnabled = _p.getBoolean("key_net_p2p");
            _p.removeParameters("key_net_p2p");
        }
        if (_p.containsKey("key_session_private_server")) {
            // Replaces the static URL for every instance. Unlike the constructor, it does no
            // isHttpUrl check.
            channelInfoUrl = _p.getString("key_session_private_server");
            _p.removeParameters("key_session_private_server");
        }
        if (_p.containsKey("key_dispatcher_forwarded_ip")) {
            // Outside the package check the forwarded IP is set to null, which also clears any
            // value stored earlier.
            forwardedIp = (EnvironmentUtil.isNimOrNrtcPackage(appContext)) ?
                    _p.getString("key_dispatcher_forwarded_ip") : null;
            _p.removeParameters("key_dispatcher_forwarded_ip");
            Trace.d("NRtcImpl", "forward ip : " + forwardedIp);
        }
    }

    /**
     * Runs on the room thread, queued there by requestJoin.
     */
    private void runRequest(final ChannelInfoRequest req) {
        performRequest(req);
    }

    /**
     * A null room callback is skipped, so callers may pass none.
     */
    private static void deliverRoomResult(NRtcRoomServerCallback callback, int errCode, String errMsg) {
        if (callback != null) callback.onResult(errCode, errMsg);
    }

    /**
     * Delivers the engine's room-server result on the main thread instead of the thread that
     * reported it.
     */
    private void postRoomServerResult(NRtcRoomServerCallback callback, int errCode, String errMsg) {
        if (mainHandler != null) {
            mainHandler.post(() -> deliverRoomResult(callback, errCode, errMsg));
        }
    }

    private void postError(int scope, int status) {
        notifyError(scope, status);
    }

    /**
     * Acts only in state 2, then sets state 3 whatever the engine returns. If the engine is gone,
     * the state is no longer 2, or the engine returns non-zero, it reports scope 3 with status
     * -10. For example, calling leaveChannel while the request is in flight resets the state to 1,
     * so the queued join reports that error.
     */
    private void doJoinChannel(RtcConfig config) {
        boolean success = false;
        if (mEngine != null && joinState.get() == 2/*execJoinChannel*/) {
            success = mEngine.joinChannel(config, joinStartTime) == 0;
            joinState.set(3/*engineJoinChannel*/);
        }
        if (!success) {
            Trace.e("NRtcImpl", "joint channel return false ");
            notifyError(3, -10);
        }
    }

    /**
     * Returns null unless the registered callback is an NRtcCallbackEx. The recording, storage and
     * snapshot events depend on that.
     */
    private NRtcCallbackEx getCallbackEx() {
        if (callback != null && (callback instanceof NRtcCallbackEx)) {
            return (NRtcCallbackEx) callback;
        }
        return null;
    }

    @Override
    public boolean allRemoteAudioStreamMuted() {
        // Uses the uid -1 for the all-streams query. muteAllRemoteAudioStream passes the same -1
        // to muteRemoteAudioStream.
        return remoteAudioStreamMuted(-1);
    }

    @Override
    public int disableVideo() {
        // -501 is returned whenever there is no engine, meaning never created or disposed. Most
        // int methods follow this, but publish/unpublish, subscribe/unsubscribe, setAutoPublish,
        // setPublishFallbackOption and setLocalVideoSimulcastModel return -1 instead.
        if (mEngine == null) return -501;
        return mEngine.disableVideo();
    }

    @SuppressLint("NewApi")
    @Override
    public int dispose() {
        // Disposes the engine, clears the debug bridge, then drops the engine and callback. Later
        // API calls hit the null-engine fallbacks and later events are dropped. A second call
        // returns 0.
        int errCode = 0;
        if (mEngine != null) errCode = mEngine.dispose();
        debugBridge.clear();
        mEngine = null;
        callback = null;
        return errCode;
    }

    @Override
    public int enableVideo() {
        if (mEngine == null) return -501;
        return mEngine.enableVideo();
    }

    @Override
    public int getConnectStatus() {
        // Reports 0 when there is no engine.
        if (mEngine == null) return 0;
        return mEngine.getConnectStatus();
    }

    @Override
    public NRtcDebugBridge getDebugBridge() {
        return debugBridge;
    }

    @Override
    public NRtcNetworkProxy getNetworkProxy() {
        return networkProxy;
    }

    /**
     * Builds a request for a single key, asks the engine through getParameters, and returns the
     * value. It returns null when there is no engine or the key is missing from the reply.
     */
    @Override
    public Object getParameter(NRtcParameters.Key key) {
        NRtcParameters params = new NRtcParameters();
        params.setRequestKey(key);
        params = getParameters(params);
        if (params != null && params.containsKey(key)) {
            return params.get(key);
        } else {
            return null;
        }
    }

    @Override
    public NRtcParameters getParameters(NRtcParameters params) {
        if (mEngine != null) {
            NRtcParameters parameters = new NRtcParameters();
            // A null params object sends a null request to the engine. The reply is wrapped in a
            // new NRtcParameters instance.
            parameters.setRawParameters(mEngine.getParameters(params != null ? params.getRawParameters() : null));
            return parameters;
        } else {
            return null;
        }
    }

    @Override
    public int getRole() {
        return mEngine != null ? mEngine.getRole() : 0;
    }

    @Override
    public boolean isAutoPublishVideo() {
        return mEngine != null && mEngine.isAutoPublishVideo();
    }

    @Override
    public boolean isAutoSubscribeAudio() {
        return mEngine != null && mEngine.isAutoSubscribeAudio();
    }

    @Override
    public boolean isAutoSubscribeVideo() {
        return mEngine != null && mEngine.isAutoSubscribeVideo();
    }

    @Override
    public boolean isMicrophoneMute() {
        return mEngine != null && mEngine.isMicrophoneMute();
    }

    @Override
    public int joinChannel(String secureKey, String channelName, long uid) {
        Trace.i("NRtcImpl", "joinChannel, name = " + channelName + ", uid = " + uid);
        joinStartTime = SystemClock.elapsedRealtime();
        String errString = null;
        if (StringUtils.isEmpty(channelName)) {
            errString = "joinChannel error: channel name is empty!";
        } else if (uid == 0) {
            errString = "joinChannel error: uid == 0!";
        } else if (!joinState.compareAndSet(1/*idle*/, 2/*joinChannel*/)) {
            Trace.e("NRtcImpl", "joinChannel error: statue illegal!");
            return -500;
        }
        if (errString != null) {
            Trace.e("NRtcImpl", errString);
            return -400;
        }
        return requestJoin(secureKey, channelName, uid);
    }

    @Override
    public int leaveChannel() {
        int errCode = 0;
        if (!joinState.compareAndSet(3/*engineJoinChannel*/, 4/*leaveChannel*/) || mEngine == null) {
            errCode = -500;
        } else {
            mEngine.leaveChannel();
        }
        joinState.set(1/*idle*/);
        return errCode;
    }

    @Override
    public boolean localAudioStreamMuted() {
        return mEngine != null && mEngine.localAudioStreamMuted();
    }

    @Override
    public boolean localVideoStreamMuted() {
        return mEngine != null && mEngine.localVideoStreamMuted();
    }

    @Override
    public int muteAllRemoteAudioStream(boolean muted) {
        return muteRemoteAudioStream(-1, muted);
    }

    @Override
    public int muteLocalAudioStream(boolean mute) {
        if (mEngine == null) {
            return -501;
        }
        return mEngine.muteLocalAudioStream(mute);
    }

    @Override
    public int muteLocalVideoStream(boolean mute) {
        if (mEngine == null) {
            return -501;
        }
        return mEngine.muteLocalVideoStream(mute);
    }

    @Override
    public int muteRemoteAudioStream(long uid, boolean mute) {
        if (mEngine == null) {
            return -501;
        }
        return mEngine.muteRemoteAudioStream(uid, mute);
    }

    @Override
    public int muteRemoteVideoStream(long uid, boolean mute) {
        if (mEngine == null) {
            return -501;
        }
        return mEngine.muteRemoteVideoStream(uid, mute);
    }

    @Override
    public void onAVRecordingCompletion(long taskId, String filePath) {
        NRtcCallbackEx ex = getCallbackEx();
        if (ex != null) ex.onAVRecordingCompletion(taskId, filePath);
    }

    @Override
    public void onAVRecordingStart(long taskId, String filePath) {
        NRtcCallbackEx ex = getCallbackEx();
        if (ex != null) ex.onAVRecordingStart(taskId, filePath);
    }

    @Override
    public void onAudioDeviceChanged(final int selected, final Set devices, final boolean blueToothHeadSetConnected) {
        if (callback != null) {
            callback.onAudioDeviceChanged(selected, devices, blueToothHeadSetConnected);
        }
    }

    @Override
    public void onAudioEffectPlayEvent(int taskId, int event) {
        if (callback != null) callback.onAudioEffectPlayEvent(taskId, event);
    }

    @Override
    public void onAudioEffectPreload(int effectId, int error) {
        if (callback != null) callback.onAudioEffectPreload(effectId, error);
    }

    @Override
    public boolean onAudioFrameFilter(AudioFrame frame) {
        // With no callback this returns true; the video frame filters below return false in the
        // same case.
        return callback == null || callback.onAudioFrameFilter(frame);
    }

    @Override
    public void onAudioMixingEvent(int event) {
        // Audio mixing events reach the app as device events, with text from audioMixingMessage.
        // For example, 3104 arrives as onDeviceEvent(3104, "audio mixing finished").
        if (callback != null) callback.onDeviceEvent(event, audioMixingMessage(event));
    }

    @Override
    public void onAudioMixingProgressUpdated(long currentTime, long totalTime) {
        if (callback != null) {
            callback.onAudioMixingProgressUpdated(currentTime, totalTime);
        }
    }

    @Override
    public void onAudioRecordingCompletion(String filePath) {
        NRtcCallbackEx ex = getCallbackEx();
        if (ex != null) {
            ex.onAudioRecordingCompletion(filePath);
        } else {
            Trace.e("NRtcImpl", "onAudioRecordingCompletion: Unable to find a callback");
        }
    }

    @Override
    public void onAudioRecordingStart(String audioFile) {
        NRtcCallbackEx ex = getCallbackEx();
        if (ex != null) ex.onAudioRecordingStart(audioFile);
    }

    @Override
    public void onCallEstablished() {
        if (callback != null) callback.onCallEstablished();
    }

    // The three below have no NRtc callback; they are only logged.
    @Override
    public void onServerResetStats() {
        Trace.i("NRtcImpl", "onServerResetStats");
    }

    @Override
    public void onJoinResult(int joinResult, int joinLocalId) {
        Trace.i("NRtcImpl", "onJoinResult " + joinResult + " " + joinLocalId);
    }

    @Override
    public void onDeviceModuleInitializeResult(boolean initialized) {
        Trace.i("NRtcImpl", "onDeviceModuleInitializeResult " + initialized);
    }

    @Override
    public void onConnectionTypeChanged(int type) {
        if (callback != null) callback.onConnectionTypeChanged(type);
    }

    @Override
    public void onDeviceEvent(int code, String desc) {
        if (callback != null) callback.onDeviceEvent(code, desc);
    }

    @Override
    public void onDisconnectServer(int code) {
        // Maps the engine's disconnect code to an app error with scope 3: 2 → 11004, 3 → 11005,
        // anything else → 11001.
        int errCode;
        switch (code) {
            case 2:
                errCode = 11004;
                break;
            case 3:
                errCode = 11005;
                break;
            default:
                errCode = 11001;
                break;
        }
        notifyError(3, errCode);
    }

    @Override
    public void onFirstVideoFrameAvailable(long user) {
        if (callback != null) callback.onFirstVideoFrameAvailable(user);
    }

    @Override
    public void onFirstVideoFrameRendered(long user) {
        if (callback != null) callback.onFirstVideoFrameRendered(user);
    }

    @Override
    public void onJoinedChannel(int code, String message, String extra, int elapsed) {
        // Any code other than 200 becomes onError(2, code). On success the channel id from the
        // channel-info response is passed, and the callback receives extra before message.
        if (code != 200) {
            notifyError(2, code);
            return;
        }
        if (callback != null) {
            callback.onJoinedChannel(channelId, extra, message, elapsed);
        }
    }

    @Override
    public void onLeaveChannel(SessionStats sessionStats) {
        if (callback != null) callback.onLeftChannel(sessionStats);
    }

    @Override
    public void onLiveEvent(int event) {
        if (callback != null) callback.onLiveEvent(event);
    }

    @Override
    public void onLowStorageSpaceWarning(long availableSize) {
        NRtcCallbackEx ex = getCallbackEx();
        if (ex != null) {
            ex.onLowStorageSpaceWarning(availableSize);
        } else {
            Trace.e("NRtcImpl", "onLowStorageSpaceWarning: Unable to find a callback");
        }
    }

    @Override
    public void onNetworkQuality(long uid, int quality, NetStats netStats) {
        if (callback != null) callback.onNetworkQuality(uid, quality, netStats);
    }

    @Override
    public void onProtocolIncompatible(int status) {
        // Status 0 is reported as 11002 and any other status as 11003, both with scope 3.
        int errCode = status == 0 ? 11002 : 11003;
        notifyError(3, errCode);
    }

    @Override
    public void onPublishVideoResult(int code) {
        if (callback != null) callback.onPublishVideoResult(code);
    }

    @Override
    public void onReloginCallback(int reason, RtcConfig config) {
        // Fetches a fresh login config with this instance's app key. The result returns through
        // reloginCallback and is applied only on HTTP 200.
        LoginConfigFetcher.getInstance().fetchConfig(appKey, config, reloginCallback);
    }

    @Override
    public void onRemotePublishVideo(long uid, int[] layers) {
        if (callback != null) {
            callback.onRemotePublishVideo(uid, layers);
        }
    }

    @Override
    public void onRemoteUnpublishVideo(long uid) {
        if (callback != null) {
            callback.onRemoteUnpublishVideo(uid);
        }
    }

    @Override
    public void onReportSpeaker(int uType, long[] uids, int[] volumes, int total) {
        if (callback != null) {
            callback.onReportSpeaker(uType, uids, volumes, total);
        }
    }

    @Override
    public void onSessionStats(SessionStats sessionStats) {
        if (callback != null) callback.onSessionStats(sessionStats);
    }

    @Override
    public void onSubscribeAudioResult(int code) {
        if (callback != null) {
            callback.onSubscribeAudioResult(code);
        }
    }

    @Override
    public void onSubscribeVideoResult(long uid, int code, int layer) {
        if (callback != null) {
            callback.onSubscribeVideoResult(uid, code, layer);
        }
    }

    @Override
    public void onTakeSnapshotResult(long user, boolean success, String result) {
        NRtcCallbackEx ex = getCallbackEx();
        if (ex != null) {
            ex.onTakeSnapshotResult(user, success, result);
        } else {
            Trace.e("NRtcImpl", "onTakeSnapshotResult: Unable to find a callback");
        }
    }

    @Override
    public void onUnpublishVideoResult(int code) {
        if (callback != null) callback.onUnpublishVideoResult(code);
    }

    @Override
    public void onUnsubscribeAudioResult(int code) {
        if (callback != null) {
            callback.onUnsubscribeAudioResult(code);
        }
    }

    @Override
    public void onUnsubscribeVideoResult(long uid, int code, int layer) {
        if (callback != null) {
            callback.onUnsubscribeVideoResult(uid, code, layer);
        }
    }

    @Override
    public void onUserEnableVideo(long user, boolean enable) {
        if (callback != null) callback.onUserEnableVideo(user, enable);
    }

    @Override
    public void onUserJoined(long user) {
        if (callback != null) callback.onUserJoined(user);
    }

    @Override
    public void onUserLeave(long user, RtcStats stats, int cause) {
        if (callback != null) callback.onUserLeft(user, stats, cause);
    }

    @Override
    public void onUserMuteAudio(long user, boolean enable) {
        if (callback != null) callback.onUserMuteAudio(user, enable);
    }

    @Override
    public void onUserMuteVideo(long user, boolean enable) {
        if (callback != null) callback.onUserMuteVideo(user, enable);
    }

    @Override
    public void onVideoCapturerStarted(boolean success) {
        if (callback != null) callback.onVideoCapturerStarted(success);
    }

    @Override
    public void onVideoCapturerStopped() {
        if (callback != null) callback.onVideoCapturerStopped();
    }

    @Override
    public void onVideoFpsReported(long uid, int fps) {
        if (callback != null) callback.onVideoFpsReported(uid, fps);
    }

    @Override
    public boolean onVideoFrameFilter(VideoFrame frame, boolean preEncode) {
        return callback != null && callback.onVideoFrameFilter(frame, preEncode);
    }

    @Override
    public boolean onVideoFrameFilter(com.netease.nrtc.sdk.video.VideoFrame dst, com.netease.nrtc.sdk.video.VideoFrame[] srcs, VideoFilterParameter parameter) {
        // The multi-source variant also returns false when there is no callback, so the filter
        // step reports no result.
        return callback != null && callback.onVideoFrameFilter(dst, srcs, parameter);
    }

    @Override
    public void onVideoFrameResolutionChanged(long uid, int width, int height, int rotated) {
        if (callback != null) {
            callback.onVideoFrameResolutionChanged(uid, width, height, rotated);
        }
    }

    @Override
    public int pauseAudioMixing() {
        if (mEngine == null) {
            return -501;
        }
        return mEngine.pauseAudioMixing();
    }

    @Override
    public int playAudioEffect(int effectId, int loopCount, boolean sendRemote, float vol) {
        return mEngine == null ? -501 :
                mEngine.playAudioEffect(effectId, loopCount, sendRemote, vol);
    }

    /**
     * Ignored when there is no engine, because this method returns no status.
     */
    @Override
    public void preloadAudioEffect(int effectId, String path) {
        if (mEngine != null) {
            mEngine.preloadAudioEffect(effectId, path);
        }
    }

    @Override
    public int publishVideo() {
        if (mEngine != null) {
            return mEngine.publishVideo();
        } else {
            // Returns -1, not -501, when there is no engine; unpublishVideo does the same.
            return -1;
        }
    }

    @Override
    public int pushExternalAudioData(byte[] buffer, int offset, int length, int samplesPerSec, int channels, boolean isRecord) {
        return mEngine == null ? -501 :
                mEngine.pushExternalAudioData(buffer, offset, length, samplesPerSec, channels, isRecord);
    }

    @Override
    public int pushExternalAudioMixingStream(byte[] buffer, int offset, int length, int freq) {
        return mEngine == null ? -501 :
                mEngine.pushExternalAudioMixingStream(buffer, offset, length, freq);
    }

    @Override
    public void rate(int satisfaction, String description) {
        // Without an engine the rating is silently dropped.
        if (mEngine == null) return;
        mEngine.rate(satisfaction, description);
    }

    @Override
    public boolean registerPlayAudioCallBack(IPlayAudioCallBack callBack) {
        // Registration reports false when there is no engine.
        return mEngine != null && mEngine.registerPlayAudioCallBack(callBack);
    }

    @Override
    public boolean registerRemoteAudioCallBack(long uid, IRemoteAudioCallBack callBack) {
        return mEngine != null && mEngine.registerRemoteAudioCallBack(uid, callBack);
    }

    @Override
    public boolean remoteAudioStreamMuted(long uid) {
        return mEngine != null && mEngine.remoteAudioStreamMuted(uid);
    }

    @Override
    public boolean remoteVideoStreamMuted(long uid) {
        return mEngine != null && mEngine.remoteVideoStreamMuted(uid);
    }

    @Override
    public int resumeAudioMixing() {
        if (mEngine == null) {
            return -501;
        }
        return mEngine.resumeAudioMixing();
    }

    @Override
    public int seekAudioMixing(long timeMs) {
        if (mEngine == null) {
            return -501;
        }
        return mEngine.seekAudioMixing(timeMs);
    }

    @Override
    public void selectAudioDevice(int idx) {
        if (mEngine != null) {
            mEngine.selectAudioDevice(idx);
        }
    }

    @Override
    public void setAsMainArea(long uid, NRtcRoomServerCallback cb) {
        if (mEngine == null) {
            // Without an engine the room callback runs at once on the caller's thread with -501.
            // Otherwise the engine's result is posted to the main thread.
            if (cb != null) cb.onResult(-501, "mEngine == null");
            return;
        }
        mEngine.setAsMainArea(uid, (errCode, errMsg) -> postRoomServerResult(cb, errCode, errMsg));
    }

    @Override
    public int setAudioMixingPlaybackVolume(float playback) {
        if (mEngine == null) {
            return -501;
        }
        return mEngine.setAudioMixingPlaybackVolume(playback);
    }

    @Override
    public int setAudioMixingSendVolume(float send) {
        if (mEngine == null) {
            return -501;
        }
        return mEngine.setAudioMixingSendVolume(send);
    }

    @Override
    public int setAutoPublish(boolean enableAutoPublishAudio, boolean enablePublishVideo) {
        if (mEngine == null) return -1;
        return mEngine.setAutoPublish(enableAutoPublishAudio, enablePublishVideo);
    }

    @Override
    public int setChannelProfile(int profile) {
        if (mEngine == null) return -501;
        return mEngine.setChannelProfile(profile);
    }

    @Override
    public int setExternalAudioMixingStream(boolean enabled, boolean send, boolean play) {
        return mEngine == null ? -501 : mEngine.setExternalAudioMixingStream(enabled, send, play);
    }

    @Override
    public int setExternalAudioSource(boolean enable) {
        if (mEngine == null) return -501;
        return mEngine.setExternalAudioSource(enable);
    }

    @Override
    public int setLocalVideoSimulcastModel(int model) {
        if (mEngine != null) return mEngine.setLocalVideoSimulcastModel(model);
        return -1;
    }

    @Override
    public int setMicrophoneMute(boolean mute) {
        if (mEngine == null) return -501;
        return mEngine.setMicrophoneMute(mute);
    }

    @Override
    public void setNetworkProxy(NRtcNetworkProxy proxy) {
        // Only stored here. performRequest copies it into the server config at the next join; the
        // engine is not told at once.
        networkProxy = proxy;
    }

    @Override
    public void setParameter(NRtcParameters.Key key, Object value) {
        // The key must be non-null. The single pair is wrapped and goes through the same
        // local-then-engine path as setParameters.
        Checker.checkNotNull(key, "key is null");
        NRtcParameters parameters = new NRtcParameters();
        parameters.set(key, value);
        applyParameters(parameters);
        // Local fields are updated even when there is no engine; only the forwarding to the engine
        // is skipped.
        if (mEngine != null) mEngine.setParameters(parameters.getRawParameters());
    }

    @Override
    public void setParameters(NRtcParameters parameters) {
        // Null parameters fail the argument check before any field changes.
        Checker.checkArgument(parameters != null, "parameters is null");
        applyParameters(parameters);
        if (mEngine != null) mEngine.setParameters(parameters.getRawParameters());
    }

    @Override
    public int setPlayCapturedAudioVolume(float volume) {
        if (mEngine == null) {
            return -501;
        }
        return mEngine.setPlayCapturedAudioVolume(volume);
    }

    @Override
    public int setPublishFallbackOption(int option) {
        if (mEngine == null) return -1;
        return mEngine.setPublishFallbackOption(option);
    }

    @Override
    public int setRole(int role) {
        if (mEngine == null) return -501;
        return mEngine.setRole(role);
    }

    @Override
    public int setSpeaker(boolean speakerOn) {
        if (mEngine == null) return -501;
        // After the engine accepts the change, the actual speaker state is read back. For example,
        // a request for on that leaves isSpeakerphoneOn false returns -1, while an engine error
        // code is returned as is.
        int errCode = mEngine.setSpeakerphoneOn(speakerOn);
        if (errCode == 0) {
            return (speakerEnabled() == speakerOn) ? 0 : -1;
        } else {
            return errCode;
        }
    }

    @Override
    public int setVideoQualityStrategy(int strategy) {
        if (mEngine == null) return -501;
        return mEngine.setVideoQualityStrategy(strategy);
    }

    @Override
    public int setupLocalVideoRenderer(IVideoRender renderer, int mode, boolean mirrorMode) {
        if (mEngine == null) {
            return -501;
        }
        return mEngine.setupLocalVideoRenderer(renderer, mode, mirrorMode);
    }

    @Override
    public int setupRemoteVideoRenderer(IVideoRender renderer, long user, int mode, boolean mirrorMode) {
        if (mEngine == null) return -501;
        return mEngine.setupRemoteVideoRenderer(renderer, user, mode, mirrorMode);
    }

    @Override
    public int setupVideoCapturer(IVideoCapturer capturer) {
        if (mEngine == null) return -501;
        return mEngine.setupVideoCapturer(capturer);
    }

    @Override
    public boolean speakerEnabled() {
        // Reports false when there is no engine, so setSpeaker's read-back then disagrees with a
        // request to turn the speaker on.
        return mEngine != null && mEngine.isSpeakerphoneOn();
    }

    @Override
    public int startAVRecording(long taskId) {
        if (mEngine == null) return -501;
        return mEngine.startAVRecording(taskId);
    }

    @Override
    public int startAudioMixing(String path, boolean loop, boolean replace, int count, float volume) {
        if (mEngine == null) {
            return -501;
        }
        return mEngine.startAudioMixing(path, loop, replace, count, volume);
    }

    @Override
    public int startAudioRecording() {
        if (mEngine == null) return -501;
        return mEngine.startAudioRecording();
    }

    @Override
    public int startAudioRecording(int quality) {
        if (mEngine == null) {
            return -501;
        }
        return mEngine.startAudioRecording(quality);
    }

    @Override
    public int startPlayCapturedAudio() {
        if (mEngine == null) {
            return -501;
        }
        return mEngine.startPlayCapturedAudio();
    }

    @Override
    public int startVideoPreview() {
        if (mEngine == null) return -501;
        return mEngine.startVideoPreview();
    }

    @Override
    public int stopAVRecording(long taskId) {
        if (mEngine == null) return -501;
        return mEngine.stopAVRecording(taskId);
    }

    @Override
    public int stopAudioMixing() {
        if (mEngine == null) {
            return -501;
        }
        return mEngine.stopAudioMixing();
    }

    @Override
    public int stopAudioRecording() {
        if (mEngine == null) return -501;
        return mEngine.stopAudioRecording();
    }

    @Override
    public int stopPlayAudioEffect(int effectId) {
        return mEngine == null ? -501 : mEngine.stopPlayAudioEffect(effectId);
    }

    @Override
    public int stopPlayCapturedAudio() {
        if (mEngine == null) {
            return -501;
        }
        return mEngine.stopPlayCapturedAudio();
    }

    @Override
    public int stopVideoPreview() {
        if (mEngine == null) return -501;
        return mEngine.stopVideoPreview();
    }

    @Override
    public int subscribeActiveAudio() {
        if (mEngine == null) return -1;
        return mEngine.subscribeActiveAudio();
    }

    @Override
    public int subscribeVideo(long uid, int layer) {
        if (mEngine == null) return -1;
        return mEngine.subscribeVideo(uid, layer);
    }

    @Override
    public int takeSnapshot(long uid) {
        if (mEngine == null) return -501;
        return mEngine.takeSnapshot(uid);
    }

    @Override
    public int unpublishVideo() {
        if (mEngine != null) {
            return mEngine.unpublishVideo();
        } else {
            return -1;
        }
    }

    @Override
    public int unsubscribeActiveAudio() {
        if (mEngine == null) return -1;
        return mEngine.unsubscribeActiveAudio();
    }

    @Override
    public int unsubscribeVideo(long uid) {
        if (mEngine == null) return -1;
        return mEngine.unsubscribeVideo(uid);
    }

    @Override
    public int updateSharedEGLContext(EGLContext eglContext) {
        if (mEngine == null) return -501;
        return mEngine.updateSharedEGLContext(eglContext);
    }

    @Override
    public int updateSharedEGLContext(javax.microedition.khronos.egl.EGLContext eglContext10) {
        if (mEngine == null) return -501;
        return mEngine.updateSharedEGLContext(eglContext10);
    }
}

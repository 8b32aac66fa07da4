/*
 * Runs a real-time call engine that coordinates a native media transport (NEMediaEngine), an
 * AudioEngine, a VideoEngine, an audio device manager, a recorder and optional statistics
 * monitors. Most public API methods are synchronized and check engineState: joinChannel moves it
 * from idle through joining to running, and leaveChannel moves it through leaving back to idle.
 * Native callbacks are reposted to the UI thread before they touch session state. App-facing
 * events are wrapped as HandlerTask objects and posted to a main-looper Handler. The remoteUsers
 * map is keyed by uid and holds the local user after the first connection; it decides which voice
 * and video channels exist. Calls are expected in this order: construction, optional setParameters
 * and pre-join setters, joinChannel, the login and connection callbacks, leaveChannel, then
 * dispose.
 */
package com.netease.nrtc.engine.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;

import com.netease.nrtc.NrtcReport;
import com.netease.nrtc.compat.CompatManager;
import com.netease.nrtc.compat.ConfigKeys;
import com.netease.nrtc.compat.DeviceInfo;
import com.netease.nrtc.debug.INrtcDebugLocalEncodeDecodeVideo;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.IRtcRoomServerHandler;
import com.netease.nrtc.engine.rawapi.RtcAgcConfig;
import com.netease.nrtc.engine.rawapi.RtcAgcMode;
import com.netease.nrtc.engine.rawapi.RtcAudioCodec;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcLiveCompositingLayout;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.engine.rawapi.RtcServerAddresses;
import com.netease.nrtc.engine.rawapi.VoiceRxStatistics;
import com.netease.nrtc.internal.ClientSocks5Info;
import com.netease.nrtc.internal.ConnectInfo;
import com.netease.nrtc.internal.LoginExtraConfig;
import com.netease.nrtc.internal.LoginResInfo;
import com.netease.nrtc.internal.MediaCodeMapper;
import com.netease.nrtc.internal.NEMediaEngine;
import com.netease.nrtc.internal.NEMediaEngineConfig;
import com.netease.nrtc.internal.NEMediaEngineSink;
import com.netease.nrtc.internal.PeopleJoinInfo;
import com.netease.nrtc.internal.PublishVideoProfile;
import com.netease.nrtc.internal.RemoteSubscribeLocalInfo;
import com.netease.nrtc.internal.SessionInfo;
import com.netease.nrtc.internal.StateHolder;
import com.netease.nrtc.monitor.AppForegroundMonitor;
import com.netease.nrtc.monitor.ElapsedTimer;
import com.netease.nrtc.monitor.MonitorEvents;
import com.netease.nrtc.monitor.RtcStatsMonitor;
import com.netease.nrtc.monitor.statistics.CallStatistics;
import com.netease.nrtc.netdetect.NetDetectEvent;
import com.netease.nrtc.profile.ProfileManager;
import com.netease.nrtc.rec.Recorder;
import com.netease.nrtc.report.StatsCollector;
import com.netease.nrtc.report.apicall.ApiCallEvent;
import com.netease.nrtc.report.apicall.FunctionEventTracker;
import com.netease.nrtc.report.appinfo.AppInfoEvent;
import com.netease.nrtc.report.callsummary.CallSummaryEvent;
import com.netease.nrtc.report.filerate.FileRateEvent;
import com.netease.nrtc.report.firstrecv.RecvFirstFrameEvent;
import com.netease.nrtc.report.firstrecv.RecvFirstPackageEvent;
import com.netease.nrtc.report.hwfeedback.HwFeedbackEvent;
import com.netease.nrtc.report.ipchange.PublicIpChangeEvent;
import com.netease.nrtc.report.logfile.LogFileEvent;
import com.netease.nrtc.report.reason.ReasonEvent;
import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.audio.IPlayAudioCallBack;
import com.netease.nrtc.sdk.audio.IRemoteAudioCallBack;
import com.netease.nrtc.sdk.common.EglContextWrapper;
import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.stats.EncodeStatInfo;
import com.netease.nrtc.stats.NetStatInfo;
import com.netease.nrtc.utility.CrashCatchPrefs;
import com.netease.nrtc.utility.EnvironmentUtil;
import com.netease.nrtc.utility.NetworkMonitor;
import com.netease.nrtc.utility.RtcConfigChecker;
import com.netease.nrtc.utility.SdkEnvironmentLogger;
import com.netease.nrtc.utility.SharedResources;
import com.netease.nrtc.utility.SimulcastLevelUtil;
import com.netease.nrtc.utility.config.MediaController;
import com.netease.nrtc.utility.log.TraceLogger;
import com.netease.nrtc.utility.network.NetworkInfo2;
import com.netease.nrtc.utility.network.NetworkStateObserver;
import com.netease.nrtc.utility.video.VideoUtils;
import com.netease.nrtc.video.EncodeStatsUpdater;
import com.netease.nrtc.video.codec.VideoCodecNames.CodecSpec;
import com.netease.nrtc.video.engine.AspectRatioUtil;
import com.netease.nrtc.video.engine.Resolution;
import com.netease.nrtc.video.engine.ResolutionTable;
import com.netease.nrtc.video.engine.VideoCodecSelector;
import com.netease.nrtc.video.engine.VideoEngine;
import com.netease.nrtc.video.engine.VideoListener;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.nrtc.voice.AudioEngine;
import com.netease.nrtc.voice.AudioEventListener;
import com.netease.nrtc.voice.AudioMixing;
import com.netease.nrtc.voice.audio.VoiceSettings;
import com.netease.nrtc.voice.device.AudioDeviceParameters;
import com.netease.nrtc.voice.device.AudioProcessingConfig;
import com.netease.nrtc.voice.device.audio.AudioDeviceManager;
import com.netease.nrtc.voice.effect.AudioEffectLoader;
import com.netease.nrtc.voice.encoder.AudioConfig;
import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;
import com.netease.yunxin.base.annotation.Privilege;
import com.netease.yunxin.base.crypto.MD5;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Checker;
import com.netease.yunxin.base.utils.Compatibility;
import com.netease.yunxin.base.utils.FileUtils;
import com.netease.yunxin.base.utils.Size;
import com.netease.yunxin.base.utils.StringUtils;
import com.netease.yunxin.base.utils.SystemPermissionUtils;
import com.netease.yunxin.base.utils.jni.LibraryUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class RtcEngineImpl
        extends IRtcEngine
        implements NativeFrameBridge, NEMediaEngineSink, Recorder.RecordListener, Recorder.RecordController,
        MediaController.ChannelListener, NetworkStateObserver.NetworkListener, VideoListener, AudioEventListener,
        AudioDeviceManager.AudioDeviceListener {

    /**
     * Process-wide value that resetState sets back to 0 in every constructor; startVoiceSend
     * compares it with 44 and then uses an 80 ms frame duration.
     */
    private static volatile int audioDeviceType;
    /**
     * 1 means audience, but only when multiMode is on (see isAudience); while running it changes
     * only through setRole.
     */
    int role;
    private int videoQuality;
    private int previewQuality;
    boolean multiMode;
    private boolean autoRotate;
    private int orientation;
    private boolean mirrorEnabled;
    private int rotationFixedOffset;
    boolean debugEnabled;
    private int frameRate;
    private RtcLiveCompositingLayout liveCompositingLayout;
    private boolean audioHighQuality;
    private boolean localVideoMuted;
    private boolean localAudioMuted;
    private boolean serverLiveRecord;
    /**
     * Defaults to 2; applyConfig sets it to 1 in low-energy mode, and the compat JITTER_TYPE key,
     * when enabled, overrides both; buildMediaConfig passes the final value to the media engine.
     */
    int audioJitterType = 2;
    private int fixedCropRatio;
    private int videoEncoderMode;
    private int audioRecordSource;
    private int captureOrientation;
    String liveUrl;
    private boolean serverAudioRecord;
    private boolean serverVideoRecord;
    private boolean serverRecordSpeaker;
    private AudioEffectLoader audioEffectLoader;
    /**
     * Set to true only after publishVideo2 succeeds with a video engine present; cleared by a
     * successful unpublishVideo2 and by clearChannelState. It is volatile because native result
     * callbacks read it off the API lock.
     */
    volatile boolean videoPublished;
    /**
     * Changed only by zero result codes in onSubscribeAudioResult and onUnsubscribeAudioResult;
     * onLoginPublish re-subscribes audio when it is true even if auto subscribe is off.
     */
    volatile boolean audioSubscribed;
    private EglContextWrapper eglContext;
    private boolean audioMixEnabled;
    private boolean profilesOnTestServer;
    private boolean fpsReported;
    private int serverRecordMode;
    private boolean audioCallProximity;
    private boolean audioEnabled;
    private int videoEncoderParam;
    RtcConfig config;
    NEMediaEngine mediaEngine;
    private Recorder recorder;
    private boolean localRecordReady;
    AudioEngine voiceEngine;
    /**
     * onChannelInfo fills this and userStates for the reported count; both arrays are reallocated
     * only when they are null or shorter than that count, so entries past the count can hold
     * values from an earlier call.
     */
    long[] userIds;
    int[] userStates;
    VideoEngine videoEngine;
    private int videoDecoderParam;
    private int audioSpecialCodec;
    private int callMode2;
    private int audioCodec;
    private boolean audioDisabled;
    private int audioMode;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    /**
     * Clamps resolution codes in computeVideoConfig and resolveVideoDecodeRes; its limit comes
     * from config.limitVideoQuality in applyConfig.
     */
    private VideoQualityLimiter bitrateCalculator = new VideoQualityLimiter();
    // 1: idle, 2: joining, 3: in channel, 4: leaving
    private AtomicInteger engineState = new AtomicInteger(STATE_IDLE);
    /**
     * 0 before joining or after logout, 1 once joinChannel starts, 2 after a media connection, 3
     * while a relogin or a new login config is pending, 4 after a failed login or a server
     * disconnect.
     */
    private AtomicInteger connectStatus = new AtomicInteger(0);
    /**
     * Becomes true on the first handleConnected of a session and is cleared by leaveChannel; until
     * then joins are queued and sending, remote muting and external audio are refused.
     */
    AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Holds the result of the last mediaEngine.relogin call made by tryRelogin; handleLoginResult
     * consumes it with compareAndSet to tell a reconnect result from a stray one.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Marks a relogin that was asked for while another login was still pending; a later login
     * timeout (101) uses it to run tryRelogin again.
     */
    private AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Counts relogin attempts in the session; it is reset by a 200 login result and by
     * leaveChannel, and the disconnect and timeout paths stop retrying once it reaches 2.
     */
    private AtomicInteger reconnectCount = new AtomicInteger(0);
    /**
     * True from the login call in startSessionNet until the first login result clears it with
     * compareAndSet; needsReconnect reads it.
     */
    private AtomicBoolean loginInProgress = new AtomicBoolean(false);
    /**
     * -1 until onNetworkTypeChanged reports a type; the value 70 makes checkSubscribeAllowed
     * return -1 and makes onNetworkTypeChanged skip its relogin.
     */
    private int connectionType = -1;
    private boolean videoEnabled = false;
    boolean liveEnabled = false;
    /**
     * Public IP taken from the last login result; onPublicIpChange2 compares each reported IP with
     * it to decide whether to log in again.
     */
    private String channelLabel = "";
    private String sessionId = "";
    private volatile int callMode = 0;
    /**
     * Set by startVoiceSend to 2 in voice send mode and 1 otherwise, then handed to
     * voiceEngine.startCapture; clearChannelState resets it to -1.
     */
    private AtomicInteger activeChannelId = new AtomicInteger(-1);
    /**
     * isVideoSupportedMode accepts only 1 and 2; updateQosStrategy forces single-stream publishing
     * when this is 3.
     */
    int publishMode = 2;
    private int bandwidthMode = 1;
    /**
     * CallStatistics keyed by the int passed to getStatisticsStore, created lazily on first
     * lookup.
     */
    private volatile SparseArray statisticsStores = new SparseArray<>(3);
    int liveMode = 2;
    int maxRemoteStreams = 3;
    private int codecLevel = 3;
    int arqMode = 2;
    int defaultSubscribeType = 1;
    private boolean musicQosRollback = false;
    /**
     * Users whose join callback arrived before started became true; handleConnected replays each
     * one through onPeopleJoined and then clears the array.
     */
    int subscribeLevel = 1;
    // users that joined before the connection was established
    private LongSparseArray pendingPeopleJoins = new LongSparseArray<>();
    /**
     * uid to UserSubscribeInfo; only updateUserStats with force set creates entries, onUserLeave
     * removes them, and clearChannelState empties the map at each join.
     */
    Map remoteSubscribeInfos = new ConcurrentHashMap<>(6);
    /**
     * Guarded by its own monitor in every method that touches it; onRemoteSubscribeCallback
     * replaces the whole list with the latest message set.
     */
    final List<RemoteSubscribeLocalInfo> remoteRenderers = new ArrayList<>(3);
    /**
     * This field, autoSubscribe and encoderParam are copied from stateHolder by updateQosStrategy;
     * outside multi mode they are forced to true, true and 0.
     */
    private boolean autoPublishVideo = true;
    private boolean autoSubscribe = true;
    /**
     * 0 means single stream; 1 makes publishVideo2 add a low-resolution stream and makes
     * clampResolutionIndex raise the index to at least 4.
     */
    private int encoderParam = 1;
    private int networkQuality = 0;
    private int audioScene = 1;
    private int videoScene = 1;
    private int videoAdaptMode = 2;
    private boolean lowEnergyEnabled = false;
    private final RtcStatsMonitor.StatsSource statsSource = new EngineStatsSource(this);
    //消息队列
    Handler handler;
    /**
     * Receives every app callback; dispose sets it to null, and postEvent tasks check for null
     * before dispatching.
     */
    IRtcEventHandler eventHandler;
    private String logDir;
    /**
     * uid to VideoFrameInfo whose fields are reused: timestamp holds the uid, width the protocol
     * version, height the platform, rotation the energy mode and ntpTime the join time.
     */
    Map remoteUsers;
    /**
     * Remote users whose energy mode was reported as 0 when they joined; onUserLeave and
     * clearChannelState remove them.
     */
    private Map lowEnergyPeers;
    private AudioDeviceManager audioDevice;
    private NetworkMonitor monitor;
    /**
     * Null when the engine was built in low-energy mode; every use checks for null, and
     * handleLogout posts the leave event itself when it is null.
     */
    private final RtcStatsMonitor monitor2;
    private EncodeStatsUpdater videoCapture;
    private TraceLogger timeoutWatcher;
    private INrtcDebugLocalEncodeDecodeVideo debugCodec;
    /**
     * Started in joinChannel and ended on a 200 login result; its start offset and run duration
     * become the signalling and connect times in the call summary.
     */
    private final ElapsedTimer callMonitor;

    private static final int STATUS_INIT = 1;
    private static final int STATUS_STARTED = 3;

    private static final int STATUS_CONN_INIT = 0;
    private static final int STATUS_CONN_MEDIA_SUC = 2;
    private static final int STATUS_CONN_FAILED = 4;

    private static final String TAG = "RtcEngineImpl";

    /**
     * Process-wide; handleConnected sets it to the lower of the local and remote protocol
     * versions, and resetState sets it back to 0.
     */
    private static volatile int negotiatedProtocolVersion;

    int loginCode;
    private int defaultVideoCodec;
    /**
     * Holds the maximum video encode resolution index from the first ConnectInfo.
     */
    private int reconnectCount2;
    int bweMode = 1;
    /**
     * This and highResCount come from the debug JSON parameter and are passed to
     * debugCodec.prepare on the first connection.
     */
    private int lowResCount = 1;
    private int deviceRotation;
    private boolean rotationFixed;
    private int videoMaxBitrate;
    private int encryptType;
    private String encryptKey;
    private boolean videoLoopback;
    private boolean audioLoopback;
    private int highResCount = 1;
    private boolean profileTraceDebug = false;

    private static final int STATE_IDLE = 1;
    private static final int STATE_RUNNING = 3;

    /**
     * Used by getPreviewVideoConfig before the call is established when choosing the preview
     * level.
     */
    private static final int DYNAMIC_VIDEO_QUALITY_MIN = 4;

    private int videoQualityCap;
    /**
     * Last IP sent as a PublicIpChangeEvent, so that repeated reports of the same address are not
     * sent again.
     */
    private String reportedPublicIp = "";
    private int defaultAudioCodec;
    /**
     * Publish fallback option set by setPublishFallbackOption before joining and sent through
     * buildMediaConfig.
     */
    private int mixMode = 2;
    /**
     * Holds the pre-join auto publish, auto subscribe and simulcast choices; leaveChannel resets
     * it through updateQosStrategy(true).
     */
    private StateHolder stateHolder = new StateHolder();
    private int cameraFacing;

    /**
     * Throws below API 16 and on a null context or handler or an empty log dir or app key. The
     * statics must be reset and EngineConfig2 filled before tracing and the engines that read them
     * are set up.
     */
    public RtcEngineImpl(Context context, String appKey, String logDir, boolean lowEnergy, int osType, RtcServerAddresses rtcServerAddresses, IRtcEventHandler handler) {
        if (!Compatibility.runningOnJellyBeanOrHigher()) {
            throw new RuntimeException("Require sdk level 16 or higher!");
        } else {
            Checker.checkArgument(context != null, "Context is null!");
            Checker.checkArgument(handler != null, "Handler is null!");
            Checker.checkArgument(StringUtils.isNotEmpty(logDir), "Log dir is empty!");
            Checker.checkArgument(StringUtils.isNotEmpty(appKey), "App key is empty!");
            // Static state must be cleared before initEngine writes new process-wide values for
            // this instance.
            this.resetState();
            this.initEngine(context, appKey, lowEnergy, osType);
            this.handler = new Handler(Looper.getMainLooper());
            this.eventHandler = handler;
            this.logDir = logDir;
            // Needs logDir, which was assigned on the line above, to create the log file.
            this.initTrace();
            EnvironmentUtil.logMissingPermissions(EngineConfig2.appContext);
            EnvironmentUtil.checkBatteryWhitelist(EngineConfig2.appContext);
            SdkEnvironmentLogger.logEnvironment();
            this.resetState2();
            this.started.set(false);
            this.remoteUsers = new ConcurrentHashMap<>();
            this.lowEnergyPeers = new ConcurrentHashMap<>();
            String url = "https://lbs.example/cc/nrtc/v2";
            String statisticsUrl = "http://statistic.example/statistic/realtime/sdkinfo";
            // Each server address replaces its default only when it is an http URL; a null object
            // keeps every default.
            if (rtcServerAddresses != null) {
                Trace.i("RtcEngineImpl", rtcServerAddresses.toString());
                if (SdkEnvironmentLogger.isHttpUrl(rtcServerAddresses.roomServer)) {
                    RoomServerClient.setRoomServerUrl(rtcServerAddresses.roomServer);
                }

                if (SdkEnvironmentLogger.isHttpUrl(rtcServerAddresses.statisticsServer)) {
                    statisticsUrl = rtcServerAddresses.statisticsServer;
                }

                if (SdkEnvironmentLogger.isHttpUrl(rtcServerAddresses.functionServer)) {
                    MonitorEvents.setFunctionServer(rtcServerAddresses.functionServer);
                }

                if (SdkEnvironmentLogger.isHttpUrl(rtcServerAddresses.compatServer)) {
                    url = rtcServerAddresses.compatServer;
                }
            }

            // The compat manager must be initialised before applyReleaseConfig and before any
            // later CompatManager reads in this constructor or in applyConfig.
            CompatManager.init(EngineConfig2.appContext, url);
            CompatManager.applyReleaseConfig(false, EngineConfig2.mediaState);
            VideoCodecSelector.init();
            // Loads the native library and throws an Error on a version mismatch, before
            // createEngines makes objects that rely on it.
            this.loadNativeLibrary();
            this.createEngines();
            NetworkStateObserver.getInstance().addListener(this);
            // Acquires the Wi-Fi and partial wake locks when the app holds the wake-lock
            // permission; dispose releases them.
            this.updateLocks(true);
            this.audioDevice = AudioDeviceManager.create(EngineConfig2.appContext);
            this.monitor = new EngineNetworkMonitor(this, context, this.handler);
            // When EngineConfig2.lowEnergy is set no stats monitor is made and video statistics go
            // through EncodeStatsUpdater instead; monitor2 is then null, which handleLogout checks
            // for.
            if (!EngineConfig2.lowEnergy) {
                this.monitor2 = new RtcStatsMonitor(appKey, statisticsUrl, this.statsSource);
            } else {
                this.monitor2 = null;
                this.videoCapture = new EncodeStatsUpdater(set -> reportEncodeStats(set));
            }

            // Creates the trace logger on the log dir; joinChannel hands it config.logTrace to
            // watch when that is valid.
            this.timeoutWatcher = TraceLogger.create(this.logDir);
            this.initScreenCaptor();
            this.initAudioEffect();
            this.debugCodec = INrtcDebugLocalEncodeDecodeVideo.create();
            this.callMonitor = new ElapsedTimer();
            // Starts the report pipeline that the many NrtcReport.addEvent calls feed, and queues
            // an app-info event at once.
            NrtcReport.init(context, appKey, rtcServerAddresses, logDir);
            NrtcReport.addEvent(new AppInfoEvent());
            Trace.d("Connect-Status-Test-Log", "status : " + this.connectStatus.get());
        }
    }

    /**
     * Runs an event callback, skipped when no event handler was given.
     */
    abstract static class HandlerTask implements Runnable {
        private IRtcEventHandler handler;

        public HandlerTask(IRtcEventHandler iRtcEventHandler) {
            this.handler = iRtcEventHandler;
        }

        /**
         * Makes the single handler callback for this event; it runs on the Handler thread through
         * postEvent, and never when the handler passed in was null.
         */
        abstract void dispatch(IRtcEventHandler iRtcEventHandler);

        @Override
        public void run() {
            if (this.handler != null) {
                this.dispatch(this.handler);
            }
        }
    }

    /**
     * Returns the preset closest to the physical display size, using getRealSize on API 17 and up
     * so system bars are included, or -1 when no WindowManager is available. buildMediaConfig
     * sends it as the screen resolution.
     */
    private int getScreenLevel() {
        WindowManager wm = (WindowManager) EngineConfig2.appContext.getSystemService("window");
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            if (Compatibility.runningOnJellyBeanMR1OrHigher()) {
                display.getRealSize(size);
            } else {
                display.getSize(size);
            }
            int width = size.x;
            int height = size.y;
            Trace.i("RtcEngineImpl", "Display id " + display.getDisplayId() + ":" + width + "x" + height);
            return AspectRatioUtil.findClosestPreset(width, height);
        }
        return -1;
    }

    private void stopAllVoicePlayout() {
        Trace.i("RtcEngineImpl", "stopAllVoicePlayout");
        if (this.voiceEngine != null) {
            this.voiceEngine.stopAllPlayout();
        }

    }

    /**
     * Pushes codec mode, bitrate and sample rate to both the voice and media engines before
     * starting capture, so both sides agree on the codec. The duration is 0 by default, 60 in live
     * mode when compat HD_AUDIO_60MS is on, and 80 whenever audioDeviceType is 44, which overrides
     * the 60.
     */
    private boolean startVoiceSend() {
        Trace.i("RtcEngineImpl", "startVoiceSend");
        MediaController.getInstance().setAudioCodecMode(this.audioHighQuality, this.isVoiceSendMode());
        int duration = 0;
        if (this.isLocalAudioReady() && CompatManager.getBoolean(ConfigKeys.HD_AUDIO_60MS, false)) {
            duration = 60;
        }

        if (audioDeviceType == 44) {
            duration = 80;
        }

        AudioConfig codec = VoiceSettings.createCodec(this.audioCodec, duration, MediaController.getInstance().getAudioParams().sampleRate, this.audioHighQuality, this.isVoiceSendMode(), true, true);
        this.voiceEngine.applyConfig(codec);
        // Reapplies the stored mute, so a mute set before the call starts takes effect when
        // sending begins.
        this.voiceEngine.setMute(this.localAudioMuted);
        this.mediaEngine.setAudioCodecType(codec.codecType);
        this.mediaEngine.setAudioBitrate(codec.bitrate);
        this.mediaEngine.setAudioQualityMode(codec.sampleRate);
        this.activeChannelId.set(this.isVoiceSendMode() ? 2 : 1);
        boolean ret = this.voiceEngine.startCapture(this.activeChannelId.get(), codec);
        return Checker.traceFuncState(ret, "RtcEngineImpl", "voe#startSend");
    }

    /**
     * Voice send mode needs both high-quality audio and channel profile 1 set by
     * setChannelProfile.
     */
    private boolean isVoiceSendMode() {
        return this.audioHighQuality && this.callMode == 1;
    }

    private void stopVoiceSend() {
        Checker.traceFuncState(this.voiceEngine.stop(), "RtcEngineImpl", "voe#stopSend");
    }

    /**
     * Needs the local entry that handleConnected adds to remoteUsers; without it nothing is sent.
     * The protocol level comes from that entry's width, which holds the negotiated protocol
     * version.
     */
    private void startVideoSend() {
        Trace.i("RtcEngineImpl", "startVideoSend");
        if (!this.videoEnabled) {
            Trace.e("RtcEngineImpl", "video unsupported！");
        } else {
            VideoFrameInfo frameInfo = (VideoFrameInfo) this.remoteUsers.get(this.config.userId);
            if (frameInfo != null) {
                int ver = mapResolutionLevel(frameInfo.width);
                Trace.i("RtcEngineImpl", "local video protocol ver -> " + ver);
                this.videoEngine.setProtocolVersion(this.config.userId, ver);
                this.videoEngine.setFixedCropRatio(this.fixedCropRatio);
                this.videoEngine.setVideoCodecInfo(this.config.userId, this.callMode2, this.audioDisabled, this.isVideoSupportedMode());
                this.setVideoSize();
                // Honours a mute set through muteLocalVideoStream before sending started.
                if (this.localVideoMuted) {
                    this.videoEngine.stopSending();
                } else {
                    this.videoEngine.startSending();
                }

            }
        }
    }

    private boolean isVideoSupportedMode() {
        return this.publishMode == 2 || this.publishMode == 1;
    }

    private boolean stopVideoSend() {
        Trace.i("RtcEngineImpl", "stopVideoSend");
        this.videoEngine.stopSending();
        Trace.i("RtcEngineImpl", "stopVideoSend done");
        return true;
    }

    /**
     * Returns -1 when not running, -1001 when nothing was published or unpublished, and otherwise
     * the publish or unpublish result. Audience members and video-off sessions unpublish; when
     * video is off every subscribed remote video is also unsubscribed. Otherwise video is
     * published if auto publish is on and not yet published, and with auto subscribe each remote
     * is subscribed to the type chooseSubscribeType picks.
     */
    private int updateAutoPublishStatus() {
        if (this.engineState.get() != STATE_RUNNING) {
            return -1;
        }
        int pubUnPubResult = -1001;

        // Builds the per-user results for the trace line only.
        StringBuilder rst = new StringBuilder();

        if (this.isAudience() || !this.videoEnabled) {
            if (this.autoPublishVideo || this.videoPublished) {
                pubUnPubResult = this.unpublishVideo2();
            }
            if (!this.videoEnabled) {
                rst.append(" unsub: [");

                for (UserSubscribeInfo subscribeInfo : (Collection<UserSubscribeInfo>) this.remoteSubscribeInfos.values()) {
                    if (subscribeInfo.isVideoSubscribed()) {
                        int result = this.unsubscribeVideo(subscribeInfo.getUid());
                        rst.append(subscribeInfo.getUid());
                        rst.append(":");
                        rst.append(result);
                        rst.append(" ");
                    }
                }

                rst.append("]");
            }
        } else {
            if (this.autoPublishVideo && !this.videoPublished) {
                pubUnPubResult = this.publishVideo2();
            }
            if (this.autoSubscribe) {
                Collection<UserSubscribeInfo> subscribeInfos = this.remoteSubscribeInfos.values();
                rst.append(" sub: [");

                for (UserSubscribeInfo subscribeInfo : subscribeInfos) {
                    int type = this.chooseSubscribeType(subscribeInfo.getSubscribedStreams());
                    if (type != -1) {
                        int result = this.subscribeVideo2(subscribeInfo.getUid(), type);
                        rst.append(subscribeInfo.getUid());
                        rst.append(":");
                        rst.append(result);
                        rst.append(" ");
                    }
                }

                rst.append("]");
            }
        }

        Trace.i("RtcEngineImpl", -300000L,
                "update auto publish status , video = " + this.videoEnabled + " , audience = " + this.isAudience() + " , set pub video = " + this.videoPublished + " , auto pub = " + this.autoPublishVideo + " , pubUnPubResult = " + pubUnPubResult + rst);
        return pubUnPubResult;
    }

    /**
     * Routes audio to device 0 and turns proximity sensing off for video. Audience members only
     * receive; starting receive with -1 covers every known user.
     */
    private boolean switchToVideoMode() {
        Trace.i("RtcEngineImpl", "switchToVideoMode");
        this.audioDevice.setDefaultAudioDevice(0);
        this.audioDevice.setProximityEnabled(false);
        if (!this.isAudience()) {
            this.startVideoSend();
        }

        this.startVideoReceive(-1L);
        this.checkMonitorState();
        return true;
    }

    /**
     * Proximity sensing comes back only if audioCallProximity is set. Local sending, preview and
     * all remote video receiving are stopped.
     */
    private boolean switchToAudioMode() {
        Trace.i("RtcEngineImpl", "switchToAudioMode");
        this.audioDevice.setProximityEnabled(this.audioCallProximity);
        this.stopVideoSend();
        this.stopVideoPreview();
        this.stopVideoReceive2(-1L);
        this.checkMonitorState();
        return true;
    }

    /**
     * isCallActive is true in multi mode, so the mode change is recorded only for one-to-one
     * calls.
     */
    private void checkMonitorState() {
        if (!this.isCallActive()) {
            MonitorEvents.record(MonitorEvents.MODE_CHANGED);
        }

    }

    /**
     * Once the recorder has been initialised it is reused for later recordings. Needs external
     * storage write permission and the app's external "record" dir; it then makes a timestamped
     * subdirectory such as record/20240101093000, deleting a plain file of the same name first.
     * The recorder gets the audio source chosen by startAudioRecording(int).
     */
    private boolean initLocalRecord() {
        if (this.localRecordReady) {
            return true;
        } else {
            String recordPath = null;
            File externalFilesDir;
            if (SystemPermissionUtils.checkWriteExternalStoragePermission(EngineConfig2.appContext)) {
                if (EngineConfig2.appContext.getExternalFilesDir("record") == null) {
                    Trace.e("RtcEngineImpl", "init local record error: can not find dir!");
                    return false;
                }

                externalFilesDir = EngineConfig2.appContext.getExternalFilesDir("record");
                if (externalFilesDir != null) {
                    recordPath = externalFilesDir.getAbsolutePath();
                }

                if (StringUtils.isEmpty(recordPath)) {
                    return false;
                }

                recordPath = recordPath + "/" + (new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())).format(new Date());
                externalFilesDir = new File(recordPath);
                if (externalFilesDir.exists()) {
                    externalFilesDir.delete();
                }

                if (!externalFilesDir.mkdirs()) {
                    return false;
                }

                this.recorder.setAudioType2(this.audioRecordSource);
                this.localRecordReady = this.recorder.init(this, this, externalFilesDir.getAbsolutePath());
                return this.localRecordReady;
            } else {
                Trace.e("RtcEngineImpl", "init local record error: no permission!");
                return false;
            }
        }
    }

    /**
     * Runs only in live mode. With more than one entry in remoteUsers (the local user counts), a
     * capture rate above 15 fps drops to 15, so a 30 fps capture with three users falls to 15;
     * with one entry the configured frameRate is restored.
     */
    private void updateVideoProfile() {
        if (this.isLocalAudioReady()) {
            Resolution capture = this.videoEngine.getCaptureFormat();
            Resolution preview = this.videoEngine.getPreviewFormat();
            if (this.remoteUsers.size() > 1) {
                if (capture.frameRate > 15) {
                    this.videoEngine.setVideoProfile(capture.width, capture.height, preview.width, preview.height, 15);
                }
            } else {
                this.videoEngine.setVideoProfile(capture.width, capture.height, preview.width, preview.height, this.frameRate);
            }

        }
    }

    /**
     * Starts network detection with a freshly built media config, so config must be set because
     * buildMediaConfig reads it.
     */
    private void reportDeviceInfo() {
        NetDetectEvent.startDetect(EngineConfig2.appContext, this.config, this.logDir, this.buildMediaConfig());
    }

    private void updateEngineConfig() {
        this.applyEngineSettings();
        this.applyLatencySettings();
    }

    /**
     * Pushes the QoS parameters to the media engine: publish mode, bandwidth mode, current network
     * type, channel profile, audio quality and the compat-tuned values from applyConfig.
     * setVideoQualityStrategy and updateOveruseThreshold call it again when their value changes.
     */
    private void applyEngineSettings() {
        if (this.mediaEngine != null) {
            this.mediaEngine.setQosParams(this.publishMode, this.bandwidthMode, NetworkInfo2.getNetworkType(EngineConfig2.appContext), this.callMode, this.audioHighQuality, this.defaultSubscribeType, this.maxRemoteStreams, this.codecLevel, this.musicQosRollback, this.arqMode, this.frameRate);
        }
    }

    /**
     * Called from startSessionNet and from the max bitrate parameter while running; it needs
     * mediaEngine to be set.
     */
    private void applyLatencySettings() {
        int latency = -1;
        // The maximum stays -1 (none) unless a positive maximum bitrate (bps) was set; for example
        // 1500000 gives 1500 kbps.
        if (this.videoMaxBitrate > 0) {
            latency = this.videoMaxBitrate / 1000;
        }
        this.mediaEngine.setVideoBitrateThreshold(latency, -1);
    }

    /**
     * Runs after the first connection, after each reconnect and after a successful relogin
     * callback. -1001 in the trace means the step was not attempted. Video is published only by a
     * non-audience user with video enabled, and only when auto publish is on or video was
     * published before.
     */
    private void onLoginPublish() {
        if (this.engineState.get() != STATE_RUNNING) {
            Trace.e("RtcEngineImpl", "after login try publish , but status is :" + this.engineState.get());
        } else {
            // The publish and subscribe flags are taken from the state holder before publishing,
            // so the results below follow them.
            this.updateQosStrategy(false);
            int pubUnPubResult = -1001;
            if (!this.isAudience() && this.videoEnabled && (this.autoPublishVideo || this.videoPublished)) {
                pubUnPubResult = this.publishVideo2();
            }

            int subResult = -1001;
            // Audio is subscribed when auto subscribe is on or it was subscribed before.
            if (this.autoSubscribe || this.audioSubscribed) {
                subResult = this.subscribeActiveAudio2();
            }

            Trace.i("RtcEngineImpl", -300000L, "after login , pub result = " + pubUnPubResult + ", sub audio = " + subResult + ", auto pub = " + this.autoPublishVideo + ", auto sub = " + this.autoSubscribe + ", pre pub = " + this.videoPublished + ", pre sub = " + this.audioSubscribed);
        }
    }

    /**
     * Sends the StatsCollector counters for this channel as a feedback event; leaveChannel calls
     * it only when the call had started.
     */
    private void reportClientInfo() {
        if (this.config == null) {
            return;
        }

        HwFeedbackEvent feedbackEvent = new HwFeedbackEvent(this.config.channel,
                StatsCollector.getInstance().getLongCounters(),
                StatsCollector.getInstance().getIntCounters());
        NrtcReport.addEvent(feedbackEvent);
    }

    /**
     * Used in multi mode after a 200 login. It builds a ConnectInfo from local values on both
     * sides, so handleConnected negotiates with itself: the protocol version equals the local one
     * and the codecs match the local defaults.
     */
    private void simulateConnect() {
        ConnectInfo info = new ConnectInfo();
        info.setAudioParameter(VoiceSettings.getCodecIndex(this.multiMode));
        info.setVideoParameter(VideoCodecSelector.getDefaultLevel(this.multiMode));
        info.setVideoResolution(VideoCodecSelector.getMaxLevel(this.multiMode));
        info.setMyProtocolVersion(NEMediaEngine.getVersion());
        info.setOtherProtocolVersion(NEMediaEngine.getVersion());
        info.setOtherScreenResolution(0);
        info.setOtherNetType(MediaCodeMapper.toInternalNetType(10));
        this.onConnected(info);
    }

    /**
     * Marks logout as finished with a timestamp and clears the logged-in flag. With a stats
     * monitor the monitor is told the session ended; without one, the leave-channel event is
     * posted here directly.
     */
    private void handleLogout() {
        Trace.i("RtcEngineImpl", "onLogoutFinished");
        NEMediaEngine.logoutFinished = true;
        NEMediaEngine.logoutFinishTime = SystemClock.elapsedRealtime();
        if (this.mediaEngine != null) {
            this.mediaEngine.setLogined(false);
        }

        if (this.monitor2 != null) {
            this.monitor2.markSessionStarted();
        } else {
            postEvent(this.handler, new LeaveChannelEvent(this, this.eventHandler));
        }

        this.connectStatus.set(0);
        Trace.d("Connect-Status-Test-Log", "status : " + this.connectStatus.get());
    }

    /**
     * Returns the first key in remoteUsers that is not the local uid, or 0 when none exists.
     * ConcurrentHashMap iteration order is unspecified, so with several remote users any of them
     * may be returned.
     */
    private long findRemoteUserId() {
        Iterator id = this.remoteUsers.keySet().iterator();

        long rid;
        do {
            if (!id.hasNext()) {
                return 0L;
            }

            rid = (Long) id.next();
        } while (rid == this.config.userId);

        return rid;
    }

    /**
     * When neither auto publish nor an earlier publish applies, only the local capture size is
     * refreshed so the new quality shows in preview.
     */
    private void retryPublishVideo() {
        if (this.engineState.get() != STATE_RUNNING) {
            return;
        }

        if (!this.isAudience() && this.videoEnabled) {
            if (!this.autoPublishVideo && !this.videoPublished) {
                this.setVideoSize();
                Trace.i("RtcEngineImpl", -300000L, "try re publish video  , but not publish before");
                return;
            }

            int deliver = this.publishVideo2();
            Trace.i("RtcEngineImpl", -300000L, "try re publish video  , result = " + deliver);
        }

    }

    /**
     * Profile type 0 is the main stream at computeVideoConfig's size. With encoderParam 1, a type
     * 2 low stream scaled by SimulcastLevelUtil is added, and the low-stream level is registered
     * first from the media engine's lookup for the main preset. Returns -1 when not running or
     * when no video engine exists, and otherwise the media engine's result.
     */
    private int publishVideo2() {
        String message;
        if (this.engineState.get() == STATE_RUNNING) {
            Resolution resolution = this.computeVideoConfig();
            SimulcastLevelUtil.setLowStreamLevel(this.mediaEngine.getLowStreamPublishResolutionLevel(ResolutionTable.closestPreset(resolution.width, resolution.height)));
            List<PublishVideoProfile> profiles = new ArrayList<>();
            profiles.add(new PublishVideoProfile(0, resolution.width, resolution.height, this.frameRate));
            if (this.encoderParam == 1) {
                resolution = SimulcastLevelUtil.lowStreamResolution(resolution);
                profiles.add(new PublishVideoProfile(2, resolution.width, resolution.height, this.frameRate));
            }

            int result = this.mediaEngine.publishVideo(profiles);
            // A non-zero result from the media engine is returned as is and leaves
            // videoPublished unchanged.
            if (result != 0) {
                return result;
            }
            if (this.videoEngine != null) {
                this.setVideoSize();
                // videoPublished is set only after a successful publish with a video engine
                // present.
                this.videoPublished = true;
                return result;
            }

            message = "publish video inner err  , vie2 is null";
        } else {
            message = "publish video inner err  , status = " + this.engineState.get();
        }

        Trace.w("RtcEngineImpl", -300000L, message);
        return -1;
    }

    /**
     * Uses the current encode and preview resolutions and frameRate; callers run it whenever
     * quality, frame rate or publish state changes.
     */
    private void setVideoSize() {
        Resolution resolution = this.computeVideoConfig();
        Resolution previewResolution = this.getPreviewVideoConfig();
        this.videoEngine.setVideoProfile(resolution.width, resolution.height, previewResolution.width, previewResolution.height, this.frameRate);
    }

    /**
     * Picks stream type 0 when offered, else the smallest type; -1 when none is offered.
     */
    private int chooseSubscribeType(int[] types) {
        int rtn = -1;
        if (types != null && types.length != 0) {
            int min = types[0];
            // Example: [2, 0, 1] returns 0 as soon as 0 is seen; [3, 2] returns 2.
            for (int type : types) {
                if (type == 0) {
                    return type;
                }
                if (min > type) {
                    min = type;
                }
            }
            rtn = min;
        }
        return rtn;
    }

    /**
     * Does nothing unless running. A non-negative width stores width and height in the statistics
     * entry for mirrorType even when nothing is capturing; the capture size is changed only while
     * capturing, with width multiplied by 1000 first, so 640 is passed as 640000.
     */
    private void applyVideoConfig(int width, int height, float rotation, int mirrorType) {
        if (this.engineState.get() != STATE_RUNNING) {
            Trace.i("RtcEngineImpl", "status not running");
            return;
        }

        if (width >= 0) {
            this.getStatisticsStore(mirrorType).width = width;
            this.getStatisticsStore(mirrorType).height = height;
        }

        if (this.videoEngine.isCapturing()) {
            this.videoEngine.setCaptureSizeWithRatio(width * 1000, height, rotation, mirrorType);
        }

    }

    /**
     * Passes three values to mediaEngine.logout; leaveChannel supplies the best voice receive
     * statistics, or zeros without a stats monitor.
     */
    private void configureVoice(int type, int key, int value) {
        if (this.mediaEngine != null) {
            this.mediaEngine.logout(type, key, value);
        }
    }

    /**
     * Runs only while running; the debug codec may take the request, and otherwise the media
     * engine asks the remote side of uid for a key frame.
     */
    private void handleKeyFrameRequest(int mediaType, long uid) {
        if (this.engineState.get() == STATE_RUNNING) {
            if (this.mediaEngine != null) {
                if (!this.debugCodec.requestRemoteKeyFrame(mediaType)) {
                    this.mediaEngine.requestKeyFrame(uid, mediaType);
                }
            }
        }
    }

    /**
     * STATUS_STARTED has the same value as STATE_RUNNING. netInfo is copied and then recycled, so
     * it must not be used after this call; a null netInfo leaves rtt and loss rates at their
     * defaults. The stats also feed the profile sink.
     */
    private void notifyNetStat(final long userId, final int quality, NetStatInfo netInfo) {
        Trace.i(TAG, "onNetQualityChange-> uid :" + userId + ", stat: " + quality);
        if (engineState.get() != STATUS_STARTED) {
            Trace.i(TAG, "status not running");
            return;
        }
        final NetStats stats = new NetStats();
        if (netInfo != null) {
            stats.rtt = netInfo.getRtt();
            stats.audioLostRate = netInfo.getAudioLostRate();
            stats.videoLostRate = netInfo.getVideoLossRate();
            netInfo.recycle();
        }

        ProfileManager.getSink().addUserStats(userId, stats.rtt, stats.videoLostRate);
        postEvent(handler, new NetworkQualityEvent(this, eventHandler, userId, quality, stats));
    }

    /**
     * Synchronized with handleConnected. Before started is true the join is only queued, even when
     * the engine is not running. A rejoin by a known uid tears down its video and voice channels
     * and keeps the stored entry. A new uid gets an entry, and energy mode 0 marks it low energy.
     * Both paths then start playout and receive and adjust the capture frame rate.
     */
    private synchronized void addPeerJoin(final long uid, PeopleJoinInfo info) {
        Trace.i(TAG, "onUserJoin->" + uid + ", " + info.toString());
        if (!started.get()) {
            pendingPeopleJoins.put(uid, info);
            Trace.i(TAG, "pending user");
            return;
        }
        if (engineState.get() != STATUS_STARTED) {
            Trace.i(TAG, "status not running");
            return;
        }
        final boolean isUpdate = remoteUsers.containsKey(uid);
        if (isUpdate) {
            videoEngine.stopRendering(uid);
            videoEngine.stopReceiving(uid);
            videoEngine.destroyChannel(uid);

            voiceEngine.stopPlayout(uid);
            voiceEngine.removeRemoteUser(uid);
            voiceEngine.removeStream(uid);
        } else {
            VideoFrameInfo frameInfo = new VideoFrameInfo();
            frameInfo.timestamp = uid;
            frameInfo.width = (int) info.getProtocolVersion();
            frameInfo.height = info.getPlatform();
            frameInfo.rotation = info.getEnergyMode();
            frameInfo.ntpTime = SystemClock.elapsedRealtime();

            remoteUsers.put(uid, frameInfo);
            if (frameInfo.rotation == 0) {
                lowEnergyPeers.put(uid, frameInfo);
                Trace.i(TAG, "user " + uid + " is low energy!");
            }
        }

        if (monitor2 != null) {
            monitor2.addUser(uid);
        }
        releaseRemoteUser(uid);
        startVideoReceive(uid);

        updateVideoProfile();
        postEvent(handler, new UserJoinedEvent(this, eventHandler, uid));
    }

    /**
     * Writes process-wide EngineConfig2 values; mediaState copies callMode, which is still 0 at
     * construction.
     */
    private void initEngine(Context context, String appKey, boolean lowEnergy, int osType) {
        EngineConfig2.appContext = context.getApplicationContext();
        EngineConfig2.appKey = appKey;
        EngineConfig2.isInitialized = false;
        EngineConfig2.startTimestamp = SystemClock.elapsedRealtime();

        EngineConfig2.mediaState = this.callMode;
        EngineConfig2.lowEnergy = lowEnergy;
        EngineConfig2.osType = osType;
    }

    /**
     * With a null handler the event is dropped; otherwise it runs asynchronously on that handler's
     * thread.
     */
    void postEvent(Handler handler, HandlerTask event) {
        if (handler != null) {
            ThreadUtils.runOnThread(handler, event);
        }
    }

    /**
     * Records one of two statistics features by key; unknown keys are only logged.
     */
    private static void handleFeatureRequest(Pair<Object, Object> request) {
        String key = String.valueOf(request.first);
        Trace.i(TAG, "external requesting feature, key:" + key + ", ext:" + request.second);

        switch (key) {
            case "feature_statistics_call_control":
                MonitorEvents.record(MonitorEvents.CALL_CONTROL);
                break;

            case "feature_statistics_keep_calling":
                MonitorEvents.record(MonitorEvents.KEEP_CALLING);
                break;

            default:
                Trace.w(TAG, "Unknown requesting feature!");
                break;
        }
    }

    /**
     * Must run before startSessionNet, because buildMediaConfig reads the stored config. Each QoS
     * value below keeps its default unless its compat key is enabled, and the result is traced. In
     * dev builds the GPL flag is ORed with config.gpl; other builds replace it.
     */
    private void applyConfig(RtcConfig config) {
        RtcConfigChecker.validateConfig(config);
        this.config = config;
        this.bitrateCalculator.setLimit(config.limitVideoQuality);
        this.audioDevice.setProximityEnabled(audioCallProximity);
        this.videoEngine.setLocalChannel(config.userId);
        this.videoEngine.setAutoRotate(audioEnabled);
        initCodecDefaults();

        if (EnvironmentUtil.isDevBuild()) {
            EngineConfig2.isInitialized |= config.gpl;
        } else {
            EngineConfig2.isInitialized = config.gpl;
        }

        if (CompatManager.isEnabled(ConfigKeys.VIDEO_INIT_BITRATE)) {
            defaultSubscribeType = CompatManager.getInt(ConfigKeys.VIDEO_INIT_BITRATE, defaultSubscribeType);
        }
        Trace.i(TAG, "qos qosVideoInitBitrateMode -> " + defaultSubscribeType);

        if (CompatManager.isEnabled(ConfigKeys.MUSIC_QOS)) {
            musicQosRollback = CompatManager.getInt(ConfigKeys.MUSIC_QOS, 1) == 0;
        }
        Trace.i(TAG, "qos qosMusicQosRollback -> " + musicQosRollback);

        if (CompatManager.isEnabled(ConfigKeys.VIDEO_TURN_OFF)) {
            maxRemoteStreams = CompatManager.getInt(ConfigKeys.VIDEO_TURN_OFF, 3);
        }
        Trace.i(TAG, "qos qosTurnOffVideo -> " + maxRemoteStreams);

        if (CompatManager.isEnabled(ConfigKeys.MIN_KEEP_MODE)) {
            codecLevel = CompatManager.getInt(ConfigKeys.MIN_KEEP_MODE, 3);
        }
        Trace.i(TAG, "qos qosMinKeepAudioMode -> " + codecLevel);

        // Low energy sets jitter type 1 first, so an enabled compat JITTER_TYPE still wins.
        if (EngineConfig2.lowEnergy) {
            audioJitterType = 1;
        }
        if (CompatManager.isEnabled(ConfigKeys.JITTER_TYPE)) {
            audioJitterType = CompatManager.getInt(ConfigKeys.JITTER_TYPE, 2);
        }

        Trace.i(TAG, "audio jitter type -> " + audioJitterType);

        // arq mode, qos bwe mode
        if (CompatManager.isEnabled(ConfigKeys.ARQ_MODE)) {
            arqMode = CompatManager.getInt(ConfigKeys.ARQ_MODE, 2);
        }
        Trace.i(TAG, "arq mode -> " + arqMode);

        if (CompatManager.isEnabled(ConfigKeys.BWE_MODE)) {
            bweMode = CompatManager.getInt(ConfigKeys.BWE_MODE, 1);
        }
        Trace.i(TAG, "bwe mode -> " + bweMode);

        // The uid and channel are stored in EngineConfig2 fields for code outside this class.
        EngineConfig2.sessionStartTime = config.userId;
        EngineConfig2.lastActiveTime = config.channel;
    }

    /**
     * Runs on the UI thread under the instance lock. The first connection negotiates protocol,
     * codecs and audio device and starts sending; later connections only republish. Either way
     * connectStatus ends at 2.
     */
    private synchronized void handleConnected(ConnectInfo info) {
        Trace.i(TAG, "onConnected");
        Trace.i(TAG, info.toString());
        if (engineState.get() != STATUS_STARTED) {
            Trace.i(TAG, "status not running");
            return;
        }
        // the first connection sets up the session, later ones are reconnects
        if (started.compareAndSet(false, true)) {
            // Example: local version 40 and remote 38 give 38, which keeps high-quality audio (38
            // is at least 24) but does not log the high profile (that needs 39).
            negotiatedProtocolVersion = (int) Math.min(info.getMyProtocolVersion(), info.getOtherProtocolVersion());
            Trace.i(TAG, "my protocol version -> " + info.getMyProtocolVersion());
            Trace.i(TAG, "remote protocol version -> " + info.getOtherProtocolVersion());

            final VideoFrameInfo frameInfo = new VideoFrameInfo();
            frameInfo.timestamp = config.userId;
            frameInfo.width = negotiatedProtocolVersion;

            remoteUsers.put(config.userId, frameInfo);
            if (monitor2 != null) {
                monitor2.setSessionUid(config.userId);
            }

            int localCodec = VoiceSettings.getCodecIndex(multiMode);
            if (audioSpecialCodec != -1) {
                Trace.e(TAG, "has special audio codec = " + audioSpecialCodec);
                localCodec = audioSpecialCodec;
            }

            // pickHigher picks the digit both codec lists rank highest; an unsupported result
            // falls back to codec 4.
            audioCodec = pickHigher((int) info.getAudioParameter(), localCodec);
            if (!RtcAudioCodec.isSupported(audioCodec)) {
                Trace.e(TAG, "confirm audio codec not supported(" + audioCodec + ")");
                audioCodec = 4;
            }
            Trace.i(TAG, "audio codec for encoder = " + audioCodec);

            callMode2 = (int) info.getVideoParameter();
            Trace.i(TAG, "video codec index -> " + callMode2);

            Trace.i(TAG, "video other decode resolution index -> " + info.getVideoResolution());

            reconnectCount2 = (int) info.getVideoResolution();
            Trace.i(TAG, "video encode resolution max = " + reconnectCount2);

            if (negotiatedProtocolVersion < 24) {
                Trace.i(TAG, "disable audio high quality");
                audioHighQuality = false;
            }
            final boolean highError = negotiatedProtocolVersion >= 39 && !multiMode;
            if (highError) {
                Trace.i(TAG, "video use high profile!");
            }
            // Runs before the audio device starts and before sending, so publish and subscribe
            // requests go out first.
            onLoginPublish();
            // Route 0 for video calls and 2 for audio-only calls; proximity sensing stays only for
            // audio-only calls that asked for it.
            this.audioDevice.start(videoEnabled ? 0 : 2, audioCallProximity, this);
            this.audioDevice.setProximityEnabled(!videoEnabled && audioCallProximity);

            MediaController.getInstance().setRemoteNetworkType(multiMode ? 0 : MediaCodeMapper.toExternalNetType(info.getOtherNetType()));

            if (isAudience()) {
                Trace.i(TAG, "role is audience");
            } else {
                if (!startVoiceSend()) {
                    postEvent(handler, new VoiceSendErrorEvent(this, eventHandler));
                }
                startVideoSend();
            }

            postEvent(handler, new CallEstablishedEvent(this, eventHandler));

            // onPeopleJoined reposts to the UI thread, so each queued join runs after this method
            // returns; started is already true, so none is queued again.
            final int userCount = pendingPeopleJoins.size();
            for (int i = 0; i < userCount; i++) {
                final long uid = pendingPeopleJoins.keyAt(i);
                onPeopleJoined(uid, (PeopleJoinInfo) pendingPeopleJoins.get(uid));
            }
            pendingPeopleJoins.clear();

            // The encode stats updater exists only in low-energy mode.
            if (videoCapture != null) videoCapture.start();
            debugCodec.prepare(this, multiMode, encoderParam, highResCount, lowResCount);
        } else {
            onLoginPublish();
            Trace.i(TAG, "reConnecting");
        }
        this.connectStatus.set(STATUS_CONN_MEDIA_SUC);
        Trace.d("Connect-Status-Test-Log", "status : " + this.connectStatus.get());
    }

    /**
     * Handles the result of both the first login and each relogin. wasLoggingIn is true only for
     * the first result after startSessionNet, and reconnected only for the first result after a
     * relogin that tryRelogin started. Code 200 is success and 101 is a timeout; any other code
     * counts as an error.
     */
    private void handleLoginResult(final LoginResInfo info) {
        if (mediaEngine != null) {
            mediaEngine.setLogined(info.getCode() == 200L);
        }
        boolean wasLoggingIn = loginInProgress.compareAndSet(true, false);
        final boolean reconnected = initialized.compareAndSet(true, false);
        loginCode = (int) info.getCode();
        // An empty IP keeps the previous channelLabel.
        if (StringUtils.isNotEmpty(info.getPublicIp())) {
            channelLabel = info.getPublicIp();
        }

        if (loginCode != 200) {
            this.connectStatus.set(STATUS_CONN_FAILED);
            Trace.d("Connect-Status-Test-Log", "status : " + this.connectStatus.get());
        }
        if (monitor2 != null) {
            switch (loginCode) {
                case 200:
                    callMonitor.end();
                    Trace.i(TAG, "onConnectedServer, signalElapsed->" + callMonitor.getStartOffset() + ", connectElapsed->" + callMonitor.getRunDuration());
                    break;
                case 101:
                    monitor2.flushAsync();
                    break;
            }
        }

        // Read after the timer has ended on a 200 result, so the join event carries the full
        // connect time.
        final int totalTime = callMonitor.getTotalDuration();
        if (wasLoggingIn) {
            reportCallSummary(info);
        }

        // A result that matches neither a pending login nor a reconnect is ignored past this
        // point; the connect status, the monitor handling and reportCallSummary above still ran for
        // it.
        if (!wasLoggingIn && !reconnected) {
            return;
        }
        Trace.i(TAG, "onConnectedServer->" + info.toString() + " , reconnected = " + reconnected);

        if (engineState.get() != STATUS_STARTED) {
            Trace.i(TAG, "status not running");
            return;
        }

        // High-quality audio is kept only when the server accepts the sample rate; then the
        // recording start result decides it.
        if (audioHighQuality = audioHighQuality && info.getAudioSampleIsLegal()) {
            audioHighQuality = this.voiceEngine.startRecording();
        }
        if (loginCode == 200) {
            destroyed.set(false);
            reconnectCount.set(0);
        } else if (loginCode == 101 && destroyed.get()) {
            Trace.i(TAG, "relogin from pending reconnect!");
            if (tryRelogin()) {
                Trace.i(TAG, "pending consumed, relogining!");
                return;
            }
        }

        // The first login always produces a joined event, including failures; a timeout also
        // starts network detection.
        if (wasLoggingIn) {
            postEvent(handler, new JoinedChannelEvent(this, eventHandler, info, totalTime));
            if (loginCode == 101) {
                reportDeviceInfo();
            }
        } else {
            switch (loginCode) {
                case 101: // LOGIN_TIMEOUT
                    // A reconnect timeout retries while fewer than 2 attempts were counted, then
                    // reports a server disconnect with reason 1.
                    int count = reconnectCount.get();
                    if (count < 2) {
                        Trace.i(TAG, "relogin timeout, try again!");
                        tryRelogin();
                    } else {
                        postEvent(handler, new DisconnectServerEvent(this, eventHandler, 1));
                        if (config != null) {
                            NrtcReport.addEvent(new ReasonEvent(config.userId, "1"));
                        }
                        reportDeviceInfo();
                    }
                    break;

                case 200:
                    break;

                default: // LOGIN_ERROR
                    postEvent(handler, new JoinedChannelEvent(this, eventHandler, info, totalTime));
                    break;
            }
        }

        // Multi mode runs the connect path locally through simulateConnect after a successful
        // login.
        if (loginCode == 200 && multiMode) {
            simulateConnect();
        }
    }

    // Applies a runtime parameter by its key; the live url and encryption values are kept out of the log.
    private void setParameter(String key, Object param) {
        // Uses the usual hash-then-equals pattern: the hash narrows the key and equals confirms
        // it. logType 0 marks the live URL, 1 and 2 the encryption type and key, and -1 any other
        // key.
        int hashCode = key.hashCode();
        int mode = -1;
        int logType;
        if (hashCode != 311174625) {
            if (hashCode != 955184389) {
                if (hashCode == 1056765944 && key.equals("key_video_encrypt_type")) {
                    logType = 1;
                } else {
                    logType = -1;
                }
            } else if (key.equals("key_session_live_url")) {
                logType = 0;
            } else {
                logType = -1;
            }
        } else if (key.equals("key_video_encrypt_key")) {
            logType = 2;
        } else {
            logType = -1;
        }
        StringBuilder sb;
        switch (logType) {
            case 0:
                {
                    sb = new StringBuilder("set parameter: [");
                    sb.append(key.toUpperCase());
                    sb.append(", ");
                    // The live URL itself is never logged, only "null" or "url".
                    sb.append(StringUtils.isEmpty((String) param) ? "null" : "url");
                    Trace.i(TAG, sb.append("]").toString());
                    break;
                }
            case 1:
            case 2:
                // Encryption settings are not logged at all.
                break;
            default:
                {
                    sb = new StringBuilder("set parameter: [");
                    sb.append(key.toUpperCase());
                    sb.append(", ");
                    sb.append(param);
                    Trace.i(TAG, sb.append("]").toString());
                    break;
                }
        }
        // A null value is logged and ignored for every key.
        if (param == null) {
            Trace.i(TAG, "ignore parameter: [" + key.toUpperCase() + "]");
            return;
        }
        switch (key) {
            case "key_video_encoder_mode":
                {
                    // "media_codec_auto" gives 0, "media_codec_software" 1 and
                    // "media_codec_hardware" 2. Any other string leaves the selector as it was,
                    // though a running engine still refreshes its encoder.
                    String value = (String) param;
                    int valueHash = value.hashCode();
                    if (valueHash != -1687096461) {
                        if (valueHash != -1021446805) {
                            if (valueHash == 2071099820 && value.equals("media_codec_hardware")) {
                                mode = 2;
                            }
                        } else if (value.equals("media_codec_software")) {
                            mode = 1;
                        }
                    } else if (value.equals("media_codec_auto")) {
                        mode = 0;
                    }
                    switch (mode) {
                        case 0:
                            {
                                MonitorEvents.record(MonitorEvents.VIDEO_ENCODER_MODE, 0);
                                VideoCodecSelector.setForceHardwareEncoder(false);
                                VideoCodecSelector.setEncoderHwEnabled(true);
                                break;
                            }
                        case 1:
                            {
                                MonitorEvents.record(MonitorEvents.VIDEO_ENCODER_MODE, 1);
                                VideoCodecSelector.setForceHardwareEncoder(false);
                                VideoCodecSelector.setEncoderHwEnabled(false);
                                break;
                            }
                        case 2:
                            {
                                MonitorEvents.record(MonitorEvents.VIDEO_ENCODER_MODE, 2);
                                VideoCodecSelector.setForceHardwareEncoder(true);
                                VideoCodecSelector.setEncoderHwEnabled(true);
                                break;
                            }
                        default:
                            break;
                    }
                    // A running engine re-selects its encoder at once so the new mode applies to
                    // the current session.
                    if (this.engineState.get() == STATE_RUNNING) {
                        this.videoEngine.refreshVideoCodec(true);
                    }
                    break;
                }
            case "key_video_decoder_mode":
                {
                    // Follows the same string-to-mode mapping as the encoder mode, but applies it
                    // to the decoder selector.
                    String value = (String) param;
                    int valueHash = value.hashCode();
                    if (valueHash != -1687096461) {
                        if (valueHash != -1021446805) {
                            if (valueHash == 2071099820 && value.equals("media_codec_hardware")) {
                                mode = 2;
                            }
                        } else if (value.equals("media_codec_software")) {
                            mode = 1;
                        }
                    } else if (value.equals("media_codec_auto")) {
                        mode = 0;
                    }
                    switch (mode) {
                        case 0:
                            {
                                MonitorEvents.record(MonitorEvents.VIDEO_DECODER_MODE, 0);
                                VideoCodecSelector.setForceHardwareDecoder(false);
                                VideoCodecSelector.setDecoderHwEnabled(true);
                                break;
                            }
                        case 1:
                            {
                                MonitorEvents.record(MonitorEvents.VIDEO_DECODER_MODE, 1);
                                VideoCodecSelector.setForceHardwareDecoder(false);
                                VideoCodecSelector.setDecoderHwEnabled(false);
                                break;
                            }
                        case 2:
                            {
                                MonitorEvents.record(MonitorEvents.VIDEO_DECODER_MODE, 2);
                                VideoCodecSelector.setForceHardwareDecoder(true);
                                VideoCodecSelector.setDecoderHwEnabled(true);
                                break;
                            }
                        default:
                            break;
                    }
                    if (this.engineState.get() == STATE_RUNNING) {
                        this.videoEngine.refreshVideoCodec(false);
                        return;
                    }
                    break;
                }
            case "key_server_audio_record":
                this.serverAudioRecord = (Boolean) param;
                if (this.serverAudioRecord) {
                    MonitorEvents.record(MonitorEvents.SERVER_AUDIO_RECORD);
                    return;
                }
                break;
            case "key_server_video_record":
                this.serverVideoRecord = (Boolean) param;
                if (this.serverVideoRecord) {
                    MonitorEvents.record(MonitorEvents.SERVER_VIDEO_RECORD);
                    return;
                }
                break;
            case "key_server_record_mode":
                {
                    this.serverRecordMode = (Integer) param;
                    MonitorEvents.record(MonitorEvents.SERVER_RECORD_MODE, this.serverRecordMode);
                    return;
                }
            case "key_server_record_speaker":
                this.serverRecordSpeaker = (Boolean) param;
                return;
            case "key_audio_call_proximity":
                this.audioCallProximity = (Boolean) param;
                return;
            case "key_video_quality":
                {
                    // While running with simulcast (encoderParam not 0), quality 1 is refused
                    // because the low stream needs a floor.
                    if (this.encoderParam != 0 && this.engineState.get() == STATE_RUNNING && 1 == ((Integer) param).intValue()) {
                        Trace.w(TAG, "QUALITY_LOW not allowed at multi stream");
                        return;
                    }
                    int oldQuality = this.videoQuality;
                    this.videoQuality = (Integer) param;
                    // A change first lets preview follow the new quality, then republishes so the
                    // new size reaches remote users.
                    if (oldQuality != this.videoQuality) {
                        raisePreviewQuality();
                        retryPublishVideo();
                    }
                    if (this.config != null) {
                        // Quality levels 5 and 6 are swapped in reports by swapQualityLevel.
                        NrtcReport.addEvent(new ApiCallEvent(FunctionEventTracker.setVideoQuality, "1", "" + swapQualityLevel(this.videoQuality)));
                    }
                    MonitorEvents.record(MonitorEvents.VIDEO_QUALITY, swapQualityLevel(this.videoQuality));
                    return;
                }
            case "key_video_preview_quality":
                {
                    MonitorEvents.record(MonitorEvents.VIDEO_PREVIEW_QUALITY);
                    int intValue = (Integer) param;
                    // An unchanged preview quality returns before any work; otherwise it is raised
                    // to the encode quality if that is higher, and the capture size is refreshed.
                    if (this.previewQuality == intValue) {
                        return;
                    }
                    this.previewQuality = intValue;
                    raisePreviewQuality();
                    setVideoSize();
                    return;
                }
            case "key_video_rotate_in_rending":
                this.autoRotate = (Boolean) param;
                this.videoEngine.setAutoRotate(this.autoRotate);
                if (this.autoRotate) {
                    MonitorEvents.record(MonitorEvents.ROTATE_IN_RENDERING);
                    return;
                }
                break;
            case "key_session_multi_mode_user_role":
                {
                    int intValue = (Integer) param;
                    // Before running the role is only stored; it is then sent through
                    // buildMediaConfig as the audience flag.
                    if (this.engineState.get() != STATE_RUNNING) {
                        this.role = intValue;
                        return;
                    }
                    setRole(intValue);
                    return;
                }
            case "key_session_multi_mode":
                this.multiMode = (Boolean) param;
                return;
            case "key_video_fps_reported":
                this.fpsReported = (Boolean) param;
                return;
            case "key_video_max_bitrate":
                {
                    this.videoMaxBitrate = (Integer) param;
                    // While running the new bitrate ceiling is pushed at once; otherwise
                    // startSessionNet applies it.
                    if (this.engineState.get() == STATE_RUNNING) {
                        applyLatencySettings();
                    }
                    NrtcReport.addEvent(new ApiCallEvent(FunctionEventTracker.setVideoCustomBitrate, "1", String.valueOf(this.videoMaxBitrate)));
                    MonitorEvents.record(MonitorEvents.VIDEO_MAX_BITRATE, this.videoMaxBitrate);
                    return;
                }
            case "key_audio_effect_acoustic_echo_canceler":
                {
                    // Maps the string like the codec modes, except that disable gives 0,
                    // platform-builtin 1 and SDK-builtin 2. The value recorded to MonitorEvents is
                    // 0 for disable, 2 for platform and 1 for SDK; unknown strings change nothing.
                    String value = (String) param;
                    int valueHash = value.hashCode();
                    if (valueHash != -1143663023) {
                        if (valueHash != -900892964) {
                            if (valueHash == -489074763 && value.equals("audio_effect_mode_platform_builtin_priority")) {
                                mode = 1;
                            }
                        } else if (value.equals("audio_effect_mode_sdk_builtin_priority")) {
                            mode = 2;
                        }
                    } else if (value.equals("audio_effect_mode_disable")) {
                        mode = 0;
                    }
                    switch (mode) {
                        case 0:
                            {
                                MonitorEvents.record(MonitorEvents.AUDIO_AEC, 0);
                                VoiceSettings.setAecEnabled(false);
                                break;
                            }
                        case 1:
                            {
                                MonitorEvents.record(MonitorEvents.AUDIO_AEC, 2);
                                VoiceSettings.setAecEnabled(true);
                                AudioProcessingConfig.setSoftwareAecForced(false);
                                return;
                            }
                        case 2:
                            {
                                MonitorEvents.record(MonitorEvents.AUDIO_AEC, 1);
                                VoiceSettings.setAecEnabled(true);
                                AudioProcessingConfig.setSoftwareAecForced(true);
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
            case "key_audio_effect_noise_suppressor":
                {
                    // Same mapping and recorded values as the echo canceller, applied to noise
                    // suppression.
                    String value = (String) param;
                    int valueHash = value.hashCode();
                    if (valueHash != -1143663023) {
                        if (valueHash != -900892964) {
                            if (valueHash == -489074763 && value.equals("audio_effect_mode_platform_builtin_priority")) {
                                mode = 1;
                            }
                        } else if (value.equals("audio_effect_mode_sdk_builtin_priority")) {
                            mode = 2;
                        }
                    } else if (value.equals("audio_effect_mode_disable")) {
                        mode = 0;
                    }
                    switch (mode) {
                        case 0:
                            {
                                MonitorEvents.record(MonitorEvents.AUDIO_NS, 0);
                                VoiceSettings.setNsEnabled(false);
                                break;
                            }
                        case 1:
                            {
                                MonitorEvents.record(MonitorEvents.AUDIO_NS, 2);
                                VoiceSettings.setNsEnabled(true);
                                AudioProcessingConfig.setSoftwareNsForced(false);
                                return;
                            }
                        case 2:
                            {
                                MonitorEvents.record(MonitorEvents.AUDIO_NS, 1);
                                VoiceSettings.setNsEnabled(true);
                                AudioProcessingConfig.setSoftwareNsForced(true);
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
            case "key_audio_effect_automatic_gain_control":
                {
                    // Same mapping and recorded values as the echo canceller, applied to automatic
                    // gain control.
                    String value = (String) param;
                    int valueHash = value.hashCode();
                    if (valueHash != -1143663023) {
                        if (valueHash != -900892964) {
                            if (valueHash == -489074763 && value.equals("audio_effect_mode_platform_builtin_priority")) {
                                mode = 1;
                            }
                        } else if (value.equals("audio_effect_mode_sdk_builtin_priority")) {
                            mode = 2;
                        }
                    } else if (value.equals("audio_effect_mode_disable")) {
                        mode = 0;
                    }
                    switch (mode) {
                        case 0:
                            {
                                MonitorEvents.record(MonitorEvents.AUDIO_AGC, 0);
                                VoiceSettings.setAgcEnabled(false);
                                break;
                            }
                        case 1:
                            {
                                MonitorEvents.record(MonitorEvents.AUDIO_AGC, 2);
                                VoiceSettings.setAgcEnabled(true);
                                AudioProcessingConfig.setSoftwareAgcForced(false);
                                return;
                            }
                        case 2:
                            {
                                MonitorEvents.record(MonitorEvents.AUDIO_AGC, 1);
                                VoiceSettings.setAgcEnabled(true);
                                AudioProcessingConfig.setSoftwareAgcForced(true);
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
            case "key_device_default_rotation":
                this.deviceRotation = (Integer) param;
                this.videoEngine.setDeviceOrientation(VideoUtils.surfaceRotationToRealWorldRotation(this.deviceRotation));
                return;
            // Sets the same orientation as the default rotation, and also fixes it so reads of
            // this key return the stored rotation instead of 0.
            case "key_device_fixed_rotation":
                this.deviceRotation = (Integer) param;
                this.videoEngine.setDeviceOrientation(VideoUtils.surfaceRotationToRealWorldRotation(this.deviceRotation));
                this.rotationFixed = true;
                return;
            case "key_device_rotation_fixed_offset":
                this.rotationFixedOffset = (Integer) param;
                return;
            case "key_session_live_mode":
                this.liveEnabled = (Boolean) param;
                return;
            case "key_session_live_url":
                setLiveUrl((String) param);
                return;
            case "key_video_frame_rate":
                {
                    // The frame rate can be changed only before running; the report and the
                    // monitor value below use the rate in effect.
                    if (this.engineState.get() != STATE_RUNNING) {
                        int intValue = (Integer) param;
                        if (this.frameRate != intValue) {
                            this.frameRate = intValue;
                            setVideoSize();
                        }
                    } else {
                        Trace.e(TAG, "status is running , cannot change video rate");
                    }
                    NrtcReport.addEvent(new ApiCallEvent(FunctionEventTracker.setVFps, "1", String.valueOf(this.frameRate)));
                    // The monitor bucket is frameRate / 5 + 1, so 15 fps records 4 and 24 fps
                    // records 5.
                    MonitorEvents.record(MonitorEvents.VIDEO_FRAME_RATE, this.frameRate / 5 + 1);
                    return;
                }
            case "key_compatibility_config_server":
                {
                    MonitorEvents.record(MonitorEvents.COMPATIBILITY_CONFIG);
                    CompatManager.loadUrl(EngineConfig2.appContext, (String) param);
                    return;
                }
            case "key_compatibility_config_local":
                {
                    MonitorEvents.record(MonitorEvents.COMPATIBILITY_CONFIG);
                    CompatManager.loadConfigFile((String) param);
                    return;
                }
            case "key_video_frame_filter":
                this.videoEngine.setFrameFilter(((Boolean) param).booleanValue());
                return;
            case "key_video_frame_filter_new":
                this.videoEngine.setFrameFilterNew(((Boolean) param).booleanValue());
                return;
            case "key_video_frame_filter_format":
                this.videoEngine.setFrameFilterFormat(((Integer) param).intValue());
                return;
            case "key_audio_frame_filter":
                this.voiceEngine.setAudioFrameFilter(((Boolean) param).booleanValue());
                return;
            case "key_audio_report_speaker":
                this.voiceEngine.setReportSpeaker(((Boolean) param).booleanValue());
                return;
            case "key_session_live_compositing_layout":
                this.liveCompositingLayout = (RtcLiveCompositingLayout) param;
                return;
            case "key_audio_high_quality":
                {
                    this.audioHighQuality = (Boolean) param;
                    MonitorEvents.record(MonitorEvents.AUDIO_HIGH_QUALITY);
                    return;
                }
            case "key_server_live_record":
                this.serverLiveRecord = (Boolean) param;
                return;
            case "key_video_capture_orientation":
                {
                    this.captureOrientation = (Integer) param;
                    this.videoEngine.setCaptureOrientation(VideoUtils.surfaceRotationToRealWorldRotation(this.captureOrientation));
                    // Surface rotations 0 and 2 record 2 and rotations 1 and 3 record 1; any other
                    // value records nothing.
                    if (this.captureOrientation != 0 && this.captureOrientation != 2) {
                        if (this.captureOrientation != 3 && this.captureOrientation != 1) {
                            break;
                        }
                        MonitorEvents.record(MonitorEvents.CAPTURE_ORIENTATION, 1);
                        return;
                    }
                    MonitorEvents.record(MonitorEvents.CAPTURE_ORIENTATION, 2);
                    return;
                }
            case "key_video_fixed_crop_ratio":
                {
                    this.fixedCropRatio = (Integer) param;
                    this.videoEngine.setFixedCropRatio(this.fixedCropRatio);
                    NrtcReport.addEvent(new ApiCallEvent(FunctionEventTracker.setVideoCut, "1", String.valueOf(this.fixedCropRatio)));
                    MonitorEvents.record(MonitorEvents.FIXED_CROP_RATIO, this.fixedCropRatio);
                    return;
                }
            case "key_video_local_preview_mirror":
                {
                    MonitorEvents.record(MonitorEvents.LOCAL_PREVIEW_MIRROR);
                    this.videoEngine.setFrontCameraMirror(((Boolean) param).booleanValue());
                    return;
                }
            case "key_video_transport_mirror":
                {
                    MonitorEvents.record(MonitorEvents.TRANSPORT_MIRROR);
                    this.videoEngine.setTransportMirror(((Boolean) param).booleanValue());
                    return;
                }
            case "key_audio_adjust_playback_signal_volume":
                {
                    this.voiceEngine.adjustPlaybackSignalVolume(((Integer) param).intValue());
                    return;
                }
            case "key_audio_adjust_captured_signal_volume":
                {
                    this.voiceEngine.adjustCapturedSignalVolume(((Integer) param).intValue());
                    return;
                }
            case "key_audio_effect_agc_config":
                {
                    // Each non-null field is applied on its own; an unsupported mode is skipped
                    // without affecting the other fields.
                    RtcAgcConfig agcConfig = (RtcAgcConfig) param;
                    if (agcConfig.mode != null && RtcAgcMode.isSupported(agcConfig.mode)) {
                        AudioProcessingConfig.setAgcMode(agcConfig.mode.intValue());
                    }
                    if (agcConfig.limiterEnabled != null) {
                        this.voiceEngine.setAgcLimiterEnabled(agcConfig.limiterEnabled.booleanValue());
                    }
                    if (agcConfig.compressionGainDb != null) {
                        this.voiceEngine.setAgcCompressionGainDb(agcConfig.compressionGainDb.intValue());
                    }
                    if (agcConfig.targetLevelDbfs != null) {
                        this.voiceEngine.setAgcTargetLevelDbfs(agcConfig.targetLevelDbfs.intValue());
                        return;
                    }
                    break;
                }
            case "key_audio_effect_far_end_automatic_gain_control":
                // Far-end gain control is on only for the SDK-builtin mode string; any other
                // string turns it off.
                AudioProcessingConfig.setFarAgcEnabled("audio_effect_mode_sdk_builtin_priority".equals((String) param));
                return;
            case "key_audio_effect_far_end_agc_config":
                {
                    RtcAgcConfig agcConfig = (RtcAgcConfig) param;
                    if (agcConfig.mode != null && RtcAgcMode.isSupported(agcConfig.mode)) {
                        AudioProcessingConfig.setFarAgcMode(agcConfig.mode.intValue());
                    }
                    if (agcConfig.limiterEnabled != null) {
                        this.voiceEngine.setFarEndAgcLimiterEnabled(agcConfig.limiterEnabled.booleanValue());
                    }
                    if (agcConfig.compressionGainDb != null) {
                        this.voiceEngine.setFarEndAgcCompressionGainDb(agcConfig.compressionGainDb.intValue());
                    }
                    if (agcConfig.targetLevelDbfs != null) {
                        this.voiceEngine.setFarEndAgcTargetLevelDbfs(agcConfig.targetLevelDbfs.intValue());
                        return;
                    }
                    break;
                }
            case "key_audio_external_capture":
                {
                    this.voiceEngine.setExternalAudioSource(((Boolean) param).booleanValue());
                    return;
                }
            case "key_sdk_feature_statistics":
                handleFeatureRequest((Pair) param);
                return;
            case "key_sdk_enable_gpl":
                // The GPL flag is kept in the shared EngineConfig2, so it is not tied to this
                // engine instance.
                EngineConfig2.isInitialized = (Boolean) param;
                return;
            case "key_audio_special_codec":
                this.audioSpecialCodec = (Integer) param;
                return;
            case "key_audio_capture_default_sample_rate":
                AudioDeviceParameters.setDefaultInputSampleRate(((Integer) param).intValue());
                return;
            case "key_audio_playback_default_sample_rate":
                AudioDeviceParameters.setDefaultOutputSampleRate(((Integer) param).intValue());
                return;
            case "key_audio_process_dump_flag_debug":
                {
                    this.voiceEngine.setProcessDumpFlag(((Integer) param).intValue());
                    return;
                }
            case "key_video_encrypt_type":
                this.encryptType = (Integer) param;
                return;
            case "key_video_encrypt_key":
                this.encryptKey = (String) param;
                return;
            case "key_netlib_audio_loopback":
                this.audioLoopback = (Boolean) param;
                return;
            case "key_netlib_video_loopback":
                this.videoLoopback = (Boolean) param;
                return;
            case "key_local_encode_decode_video":
                // Reads the debug flag and the two resolution counts from the JSON, defaulting to
                // false, 1 and 1, and recreates the debug codec; a parse error is printed and
                // leaves earlier values.
                try {
                    JSONObject json = new JSONObject((String) param);
                    EngineConfig2.debugFlagS = json.optBoolean("local_encode_encode_video", false);
                    this.highResCount = json.optInt("high_res_count", 1);
                    this.lowResCount = json.optInt("low_res_count", 1);
                    this.debugCodec = INrtcDebugLocalEncodeDecodeVideo.create();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case "key_profile_trace_flag_debug":
                {
                    this.profileTraceDebug = (Boolean) param;
                    // The trace filter is recomputed from the debug flag and pushed to native
                    // tracing and, when it exists, to the media engine.
                    int traceFilter = getTraceFilter();
                    Trace.nativeSetTraceFilter(traceFilter);
                    if (this.mediaEngine != null) {
                        this.mediaEngine.setLogLevel(traceFilter);
                        return;
                    }
                    break;
                }
            case "key_profiles_enable_on_test_server":
                this.profilesOnTestServer = (Boolean) param;
                return;
            default:
                Trace.e(TAG, "set parameter [" + key.toUpperCase() + "] unsupported!");
                break;
        }
    }

    /**
     * 按两端的优先顺序选择共同的编解码器
     */
    private static int pickHigher(int codec1, int codec2) {
        int result;
        String str1 = String.valueOf(codec1);
        String str2 = String.valueOf(codec2);
        // 计算编解码器在各自字符串中的权重，并求和。谁越大谁就被选中
        Map<Character, Integer> weight = new HashMap<>();
        for (int i = 0; i < str1.length(); i++) {
            char chara = str1.charAt(i);
            weight.put(chara, 255 - i);
        }
        for (int i = 0; i < str2.length(); i++) {
            char chara = str2.charAt(i);
            Integer _w = weight.get(chara);
            if (_w == null) {
                weight.put(chara, 255 - i);
            } else {
                weight.put(chara, _w + 255 - i);
            }
        }

        int maxValue = 0;
        result = -1;
        for (Character chara : weight.keySet()) {
            int value = weight.get(chara);
            if (value > maxValue) {
                maxValue = value;
                result = Integer.parseInt(Character.toString(chara));
            }
            // Ties go to the smaller digit, whatever order the HashMap yields keys in.
            if (value == maxValue) {
                int select = Integer.parseInt(Character.toString(chara));
                if (result > select) {
                    result = select;
                }
            }
        }
        if (!(str1.contains(String.valueOf(result)) && str2.contains(String.valueOf(result)))) {
            Trace.w(TAG, "codec confirm cannot find all suitable , codec1 : " + str1 + " , codec2 : " + str2 + " , select : " + result);
        }
        return result;
    }

    /**
     * Returns -600 outside multi mode, -500 while auto subscribe is on, -1 on connection type 70,
     * and 0 when a manual subscribe change may go ahead.
     */
    private int checkSubscribeAllowed() {
        if (!multiMode) {
            return -600;
        }
        if (autoSubscribe) {
            return -500;
        }
        if (connectionType == 70) {
            return -1;
        }
        return 0;
    }

    private void loadNativeLibrary() {
        LibraryUtils.loadLibrary("nrtc_sdk");
        checkNativeVersion();
    }

    /**
     * A preview quality of 0 follows videoQuality and is left alone. Otherwise preview is raised
     * to the encode quality when that maps to a higher code, and it is never lowered here.
     */
    private void raisePreviewQuality() {
        if (previewQuality == 0) {
            return;
        }

        int codecLevel2 = VideoCodecSelector.getLevel(EngineConfig2.appContext, multiMode);
        if (VideoCodecSelector.levelToCode(videoQuality, codecLevel2) > VideoCodecSelector.levelToCode(previewQuality, codecLevel2)) {
            previewQuality = videoQuality;
        }
    }

    /**
     * Maps the user quality level to a resolution code for this device's codec level, lets the
     * limiter clamp it, applies the simulcast floor and returns the matching preset.
     */
    private Resolution computeVideoConfig() {
        int codecLevel2 = VideoCodecSelector.getLevel(EngineConfig2.appContext, multiMode);
        int quality = VideoCodecSelector.levelToCode(videoQuality, codecLevel2);
        int clamped = bitrateCalculator.clamp(quality);
        int _quality = clamped;
        if (videoQualityCap != 0) {
            _quality = videoQualityCap;
        }
        quality = Math.min(_quality, clamped);
        quality = clampResolutionIndex(quality);
        return ResolutionTable.getPreset(quality);
    }

    /**
     * After the call starts, preview equals the encode size when previewQuality is 0, and
     * otherwise uses its own code with the simulcast floor but without the limiter. Before that,
     * the preview or video quality goes through maxLevel with the dynamic minimum, unless
     * EngineConfig2.keepPreviewQuality is set.
     */
    private Resolution getPreviewVideoConfig() {
        int quality;
        if (started.get()) {
            if (previewQuality == 0) {
                return computeVideoConfig();
            } else {
                int cl = VideoCodecSelector.getLevel(EngineConfig2.appContext, multiMode);
                quality = VideoCodecSelector.levelToCode(previewQuality, cl);
                quality = clampResolutionIndex(quality);
            }
        } else {
            quality = previewQuality != 0 ? previewQuality : videoQuality;
            if (!EngineConfig2.keepPreviewQuality) {
                quality = VideoCodecSelector.maxLevel(quality, DYNAMIC_VIDEO_QUALITY_MIN);
            }
            quality = VideoCodecSelector.levelToCode(quality, VideoCodecSelector.getLevel(EngineConfig2.appContext, multiMode));
        }
        return ResolutionTable.getPreset(quality);
    }

    private int unpublishVideo2() {
        // State is cleared only when the native stop returns 0. After a failed stop,
        // videoPublished stays true and the local video resources are kept.
        int result = mediaEngine.unpublishVideo();
        if (result == 0) {
            videoPublished = false;
            if (monitor2 != null) {
                monitor2.reportAudioStateAsync(-1);
            }
            videoEngine.releaseLocalResources();
        }
        return result;
    }

    private int subscribeActiveAudio2() {
        return mediaEngine.subscribeActiveAudio();
    }

    private int unsubscribeActiveAudio2() {
        return mediaEngine.unsubscribeActiveAudio();
    }

    /**
     * Returns -600 outside multi mode, -200 for audience, -100 with local video muted, -300 with
     * video disabled, -500 while auto publish is on, and 0 when manual publishing may go ahead.
     */
    private int checkPublishState() {
        if (!multiMode) {
            return -600;
        }
        if (isAudience()) {
            return -200;
        }
        if (localVideoMuted) {
            return -100;
        }
        if (!videoEnabled) {
            return -300;
        }
        if (autoPublishVideo) {
            return -500;
        }
        return 0;
    }

    /**
     * Forwards the bitrate change request to applyVideoConfig with the arguments in the same
     * order.
     */
    private void applyAudioConfig(int scenario, int quality, float volume, int mix) {
        applyVideoConfig(scenario, quality, volume, mix);
    }

    /**
     * Ignored unless running; the drop flags go to the video engine's capture profile.
     */
    private void handleVideoDropFrame(int flag, int longTimeDrop, int type) {
        if (engineState.get() != STATE_RUNNING) {
            Trace.i(TAG, "status not running");
            return;
        }
        videoEngine.setCaptureProfile(flag, longTimeDrop, type);
        Trace.i(TAG, "onVideoDropFrame->(flag=" + flag + ", long time drop=" + longTimeDrop + "  type = " + type + ")");
    }

    private void notifyPublicIpChange(String ip, boolean useTcpByIpChange) {
        onPublicIpChange2(ip, useTcpByIpChange);
    }

    /**
     * Ignored unless running. A relogin starts when the media engine asked for TCP or when the IP
     * differs from the one the last login reported.
     */
    private void onPublicIpChange2(String ip, boolean useTcpByIpChange) {
        Trace.i(TAG, "onPublicIpChange:" + ip + "@" + useTcpByIpChange);
        if (engineState.get() != STATE_RUNNING) {
            Trace.i(TAG, "status not running");
            return;
        }
        if (config != null) {
            // A given IP is reported at most once in a row, whatever the engine decides about
            // relogin. reportedPublicIp is tracked separately from channelLabel for that reason.
            if (!reportedPublicIp.equals(ip)) {
                NrtcReport.addEvent(new PublicIpChangeEvent(config.channel, ip));
                reportedPublicIp = ip;
            }
        }
        if (useTcpByIpChange || !channelLabel.equals(ip)) {
            tryRelogin();
        }
    }

    /**
     * The error code also sets the compat stuck level and goes to the voice engine before the app
     * event is posted.
     */
    private void onSessionStateChanged(int error, int internalError, Set subscribedUsers, boolean roleIsHost) {
        CompatManager.reportStuckLevel(error);
        if (voiceEngine != null) {
            voiceEngine.onDeviceChanged(error, internalError);
        }
        postEvent(handler, new SessionStateChangedEvent(this, eventHandler, error, subscribedUsers, roleIsHost));
    }

    /**
     * Called by the low-energy EncodeStatsUpdater with the codec types it tracked; it only writes
     * trace lines.
     */
    private void reportEncodeStats(Set deps) {
        Iterator iterator = deps.iterator();
        while (iterator.hasNext()) {
            int codecType = (int) iterator.next();
            EncodeStatInfo info = videoEngine.getEncodeStats(codecType);
            if (info == null) {
                info = EncodeStatInfo.obtain();
            }
            // A stat from the pool is recycled after each codec, including the empty one obtained
            // when the video engine has none.
            Trace.i(TAG, "encode stats " + codecType + ": " + videoCapture.getStat(codecType) + ", fps "
                    + info.getEncodeFrameRate() + ", skip " + info.getSkipFrameRate());
            info.recycle();
        }
    }

    /**
     * Sent once per join, on the first login result. Without a media engine a blank pooled
     * SessionInfo supplies an empty server IP.
     */
    private void reportCallSummary(LoginResInfo response) {
        CallSummaryEvent summaryEvent = new CallSummaryEvent();
        if (config != null) {
            summaryEvent.setUid(config.userId + "");
            summaryEvent.setCid(config.channel + "");
        }
        summaryEvent.setMeetingMode(multiMode);
        summaryEvent.setARecord(serverAudioRecord);
        summaryEvent.setVRecord(serverVideoRecord);
        summaryEvent.setRecordType(serverRecordMode);
        summaryEvent.setHostSpeaker(serverRecordSpeaker);
        summaryEvent.setSignallingTime(callMonitor.getStartOffset());
        summaryEvent.setConnectTime(callMonitor.getRunDuration());
        summaryEvent.setLive(liveEnabled && multiMode);
        SessionInfo sessionInfo = mediaEngine != null ? mediaEngine.getSessionInfo() : SessionInfo.obtain();
        summaryEvent.setServerIp(sessionInfo.getTurnIp());
        summaryEvent.setQosAlgorithm(bweMode);
        summaryEvent.setResult((int) response.getCode());
        summaryEvent.setChipEncoders(VideoCodecSelector.getEncoderCodecs());
        summaryEvent.setChipDecoders(VideoCodecSelector.getDecoderCodecs());
        NrtcReport.addEvent(summaryEvent);
    }

    /**
     * With force set a missing uid gets an entry; without it an unknown uid is ignored. Remote
     * publish passes force with streams, remote unpublish clears streams on an existing entry, and
     * subscribe results set or reset the subscribed type.
     */
    private void updateUserStats(boolean force, long uid, boolean contain, int[] streams, boolean containVideoType, int videoType) {
        UserSubscribeInfo info = (UserSubscribeInfo) remoteSubscribeInfos.get(uid);
        if (info == null && force) {
            info = new UserSubscribeInfo(uid);
            remoteSubscribeInfos.put(uid, info);
        }
        if (info == null) {
            return;
        }
        if (contain) {
            info.setSubscribedStreams(streams);
        }
        if (containVideoType) {
            info.setBeSubscribedVideoType(videoType);
        }

    }

    private void handleNetStat(long uid, int bandwidth, NetStatInfo info) {
        notifyNetStat(uid, bandwidth, info);
    }

    private void handlePeopleJoin(long uid, PeopleJoinInfo info) {
        addPeerJoin(uid, info);
    }

    private void runBlocking(Handler handler, HandlerTask task) {
        if (handler != null) {
            ThreadUtils.runOnThreadBlocking(handler, task);
        }
    }

    private void handleLoginInfo(LoginResInfo info) {
        handleLoginResult(info);
    }

    private void handleLoginResult2(LoginResInfo info) {
        onReLogin2(info);
    }

    private void handleConnectInfo(ConnectInfo info) {
        handleConnected(info);
    }

    /**
     * A null info is logged as "null"; only a 200 relogin publishes and subscribes again.
     */
    private void onReLogin2(LoginResInfo loginResInfo) {
        Trace.i(TAG, "re login call back , result = " + (loginResInfo == null ? "null" : loginResInfo.getCode()));
        if (loginResInfo != null && loginResInfo.getCode() == 200) {
            onLoginPublish();
        }
    }

    /**
     * Both locks are acquired or released only when the app holds the wake-lock permission.
     */
    private void updateLocks(boolean enable) {
        if (SystemPermissionUtils.checkWakeLockPermission(EngineConfig2.appContext)) {
            setWifiLock(enable);
            setPartialWakeLock(enable);
        }
    }

    /**
     * Returns null for an empty path; otherwise creates and returns an "audio_dump" directory
     * under it, used for voice dumps and reported on dispose.
     */
    private String getAudioDumpDir(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File dir = new File(path, "audio_dump");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * The lock is not reference-counted, so one release frees it however often acquire ran;
     * releasing drops the object and the next enable makes a new one.
     */
    @SuppressLint("WakelockTimeout")
    private void setPartialWakeLock(boolean enable) {
        Trace.i(TAG, (enable ? "acquire" : "release") + " partial wake lock");
        if (enable) {
            PowerManager pm = (PowerManager) EngineConfig2.appContext.getSystemService(Context.POWER_SERVICE);
            if (wakeLock == null && pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.netease.nrtc::wakeLock");
                wakeLock.setReferenceCounted(false);
            }
            if (wakeLock != null && !wakeLock.isHeld())
                wakeLock.acquire();
        } else {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }

    /**
     * A new high-performance lock is made on each enable, but it is acquired only when Wi-Fi is
     * already obtaining an address or connected.
     */
    private void setWifiLock(boolean enable) {
        Trace.i(TAG, (enable ? "acquire" : "release") + " high performance wifi lock");
        if (enable) {
            WifiManager wm = (WifiManager) EngineConfig2.appContext.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                        "com.netease.nrtc::wifiLock");
                wifiLock.setReferenceCounted(false);
                if (!wifiLock.isHeld()) {
                    WifiInfo info = wm.getConnectionInfo();
                    if (info != null) {
                        NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(info.getSupplicantState());
                        if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR || state
                                == NetworkInfo.DetailedState.CONNECTED) {
                            wifiLock.acquire();
                        }
                    }
                }
            }
        } else {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
                wifiLock = null;
            }
        }
    }

    /**
     * Returns live engine values where the engine can report them and stored values otherwise;
     * unknown keys log an error and return null, which getParameters turns into a removed key.
     */
    private Object getParameter(String key) {
        switch (key) {
            case "key_video_encoder_mode":
                // While running, the actual encoder state is reported; before that, the configured
                // selector preference.
                if (engineState.get() == STATE_RUNNING)
                    return videoEngine.isHardwareEncoding() ? "media_codec_hardware" : "media_codec_software";
                else
                    return getEncoderCodecName();
            case "key_video_decoder_mode":
                // In one-to-one calls the decoder state comes from the first remote user's
                // channel; otherwise from the selector.
                if (engineState.get() == STATE_RUNNING && !multiMode) {
                    long userId = findRemoteUserId();
                    return videoEngine.isChannelActive(userId) ? "media_codec_hardware" : "media_codec_software";
                }
                return getDecoderCodecName();
            case "key_video_supported_hw_encoder":
                return VideoCodecSelector.isEncoderHwSupported();
            case "key_video_supported_hw_decoder":
                return VideoCodecSelector.isDecoderHwSupported();
            case "key_audio_effect_acoustic_echo_canceler":
                return getMixEffectMode();
            case "key_audio_effect_noise_suppressor":
                return getSessionInfo();
            case "key_audio_effect_automatic_gain_control":
                return getPlayoutEffectMode();
            case "key_server_audio_record":
                return serverAudioRecord;
            case "key_server_video_record":
                return serverVideoRecord;
            case "key_server_record_speaker":
                return serverRecordSpeaker;
            case "key_server_record_mode":
                return serverRecordMode;
            case "key_audio_call_proximity":
                return audioCallProximity;
            // With local video active the level is derived from the real send size, so it may
            // differ from the requested quality.
            case "key_video_quality": {
                Resolution resolution = videoEngine.getSendFormat(0);
                if (videoEngine.isLocalVideoEnabled()) {
                    return VideoCodecSelector.levelForSize(resolution.width, resolution.height);
                } else {
                    return videoQuality;
                }
            }
            case "key_video_preview_quality": {
                Resolution resolution = videoEngine.getPreviewFormat();
                if (videoEngine.isLocalVideoEnabled()) {
                    return VideoCodecSelector.levelForSize(resolution.width, resolution.height);
                } else {
                    return previewQuality;
                }
            }
            case "key_video_rotate_in_rending":
                return autoRotate;
            case "key_session_multi_mode_user_role":
                return role;
            case "key_session_multi_mode":
                return multiMode;
            case "key_video_fps_reported":
                return fpsReported;
            case "key_device_default_rotation":
                return deviceRotation;
            case "key_device_fixed_rotation":
                return rotationFixed ? deviceRotation : 0;
            case "key_device_rotation_fixed_offset":
                return rotationFixedOffset;
            case "key_video_max_bitrate":
                return videoMaxBitrate;
            case "key_session_live_mode":
                return isLocalAudioReady();
            case "key_session_live_url":
                return liveUrl;
            case "key_video_frame_rate":
                Resolution resolution = videoEngine.getSendFormat(0);
                return videoEngine.isLocalVideoEnabled() ? resolution.frameRate : frameRate;
            case "key_video_frame_filter":
                return videoEngine.isHardwareEncoding();
            case "key_video_frame_filter_format":
                return videoEngine.getDisplayRotation();
            case "key_audio_frame_filter":
                return voiceEngine.isFrameFilterEnabled();
            case "key_audio_report_speaker":
                return voiceEngine.isReportSpeaker();
            case "key_session_live_compositing_layout":
                return liveCompositingLayout;
            case "key_audio_high_quality":
                return audioHighQuality;
            case "key_server_live_record":
                return serverLiveRecord;
            case "key_video_capture_orientation":
                return captureOrientation;
            case "key_video_fixed_crop_ratio":
                return fixedCropRatio;
            case "key_video_local_preview_mirror":
                return videoEngine.isFrontCamera();
            case "key_video_transport_mirror":
                return videoEngine.isLocalVideoEnabled();
            case "key_audio_external_capture":
                return voiceEngine.isExternalAudioSource();
            case "key_sdk_enable_gpl":
                return EngineConfig2.isInitialized;
            case "key_audio_special_codec":
                return audioSpecialCodec;
            case "key_audio_capture_default_sample_rate":
                return AudioDeviceParameters.getDefaultInputSampleRate();
            case "key_audio_playback_default_sample_rate":
                return AudioDeviceParameters.getDefaultOutputSampleRate();
            case "key_profiles_enable_on_test_server":
                return profilesOnTestServer;
            default:
                break;
        }
        Trace.e(TAG, "get parameter [" + key.toUpperCase() + "] unsupported!");
        return null;
    }

    /**
     * Returns 1 when profile trace debug is on for a debuggable or dev build of the allowed
     * package, 2 for that package without it, and 5 otherwise.
     */
    private int getTraceFilter() {
        boolean nimOrNrtcPackage = (EnvironmentUtil.isDebuggable(EngineConfig2.appContext) || EnvironmentUtil.isDevBuild())
                && EnvironmentUtil.isNimOrNrtcPackage(EngineConfig2.appContext);
        if (profileTraceDebug && nimOrNrtcPackage) {
            return 1;
        }else if (nimOrNrtcPackage) {
            return 2;
        }else {
            return 5;
        }
    }

    private int subscribeVideo2(long uid, int type) {
        return mediaEngine.subscribeVideo(uid, type);
    }

    /**
     * While not running the URL is only stored; buildMediaConfig sends it at join and uses a
     * non-empty URL to mark the host.
     */
    private void setLiveUrl(String liveUrl) {
        if (!TextUtils.isEmpty(this.liveUrl) && this.liveUrl != liveUrl) {
            MonitorEvents.record(MonitorEvents.ANCHOR_CHANGED);
        }
        this.liveUrl = liveUrl;
        if (engineState.get() == STATE_RUNNING) {
            mediaEngine.setLiveUrl(this.liveUrl);
        }
    }

    /**
     * Creates the log dir if missing and points native tracing at nrtc_sdk.log inside it, with the
     * extra trace mode only for debuggable or dev builds of the allowed package.
     */
    private void initTrace() {
        Trace.CreateTrace();
        Trace.nativeSetTraceFilter(getTraceFilter());
        if (!StringUtils.isEmpty(logDir)) {
            File log = new File(logDir);
            if (!log.exists()) {
                log.mkdirs();
            }
            File file = new File(logDir, "nrtc_sdk.log");
            boolean vipTrace = (EnvironmentUtil.isDebuggable(EngineConfig2.appContext) || EnvironmentUtil.isDevBuild())
                    && EnvironmentUtil.isNimOrNrtcPackage(EngineConfig2.appContext);
            Trace.nativeSetTraceFile(file.getAbsolutePath(), false, vipTrace);
        }
    }

    /**
     * Throws an Error when the Java and native build version codes differ, which stops
     * construction.
     */
    private void checkNativeVersion() {
        if (IRtcEngine.versionCode() != NativeVersion.nativeBuildVersionCode()) {
            throw new Error("native lib version wrong!!!");
        }
        Log.d(TAG, "check nrtc_sdk.so ok");
    }

    private void forwardVideoDropFrame(int type, int totalDrop, int captureDrop) {
        handleVideoDropFrame(type, totalDrop, captureDrop);
    }

    /**
     * Runs on the UI thread under the instance lock and only while running. Voice is torn down
     * before video, and the map entries go last so the per-user helpers still find the user.
     * Without a stats monitor, placeholder stats are sent.
     */
    private synchronized void onUserLeave(long uid, int reason) {
        Trace.i(TAG, "onUserLeave->" + uid + " #" + reason);
        if (engineState.get() != STATE_RUNNING) {
            Trace.i(TAG, "status not running");
            return;
        }
        if (voiceEngine != null) {
            voiceEngine.setRemoteCallback(uid, null);
        }
        stopVoicePlayout(uid);
        stopVoiceReceiving(uid);
        deleteRemoteUser(uid);
        stopVideoRendering(uid);
        stopVideoReceive2(uid);
        deleteVideoChannel(uid);
        remoteUsers.remove(uid);
        lowEnergyPeers.remove(uid);
        remoteSubscribeInfos.remove(uid);

        updateVideoProfile();
        Trace.i(TAG, "user remained->" + remoteUsers.size());

        RtcStats stats = null;
        if (monitor2 != null) {
            stats = monitor2.getRtcStats(uid);
        } else {
            stats = new RtcStats();
            stats.uid = uid;
            stats.duration = -1; // 如果时长为-1说明没起monitor
            stats.freezeSessionRate = -1; // 如果卡顿率为-1说明没起monitor
        }
        postEvent(handler, new UserLeaveEvent(this, eventHandler, uid, stats, reason));
    }

    /**
     * reload is true only from leaveChannel, which resets the stored choices for the next session.
     * In one-to-one calls publishing and subscribing are always automatic and single-stream.
     */
    private void updateQosStrategy(boolean reload) {
        if (reload) {
            stateHolder.reset();
        }
        if (multiMode) {
            autoPublishVideo = stateHolder.isEnabled();
            autoSubscribe = stateHolder.isMuted();
            encoderParam = stateHolder.getMode();
        } else {
            autoPublishVideo = true;
            autoSubscribe = true;
            encoderParam = 0;
        }
        // screen sharing only supports single-stream publishing
        if (encoderParam != 0 && publishMode == 3) {
            encoderParam = 0;
            Trace.w(TAG, -300000L,
                    " video qos strategy is screen sharing , only support PUBLISH_MODEL_SINGLE_STREAM");
        }
    }

    /**
     * Passes this as sink and listener to each engine. A failed media engine init or voice engine
     * start throws; a failed video engine create is only traced.
     */
    private void createEngines() {
        mediaEngine = new NEMediaEngine(this);
        voiceEngine = new AudioEngine(EngineConfig2.appContext, this,
                this, getAudioDumpDir(logDir));
        videoEngine = new VideoEngine(EngineConfig2.appContext, this, this);

        recorder = RecEngineFactory.createRecEngine();

        if (!Checker.traceFuncState(mediaEngine.init(), TAG, "net#init")) {
            throw new RuntimeException("net engine init error");
        }
        AppForegroundMonitor.getInstance().start();

        if (!Checker.traceFuncState(voiceEngine.start(), TAG, "voe#create")) {
            throw new RuntimeException("voe create error");
        }
        if (videoEngine != null) {
            Checker.traceFuncState(videoEngine.create(), TAG, "vie#create");
        }
    }

    private void handleUserLeave(long uid, int reason) {
        onUserLeave(uid, reason);
    }

    /**
     * Uses EGL14 on API 17 and up when supported, and EGL10 otherwise. Because the context passed
     * is the wrapper's own, updateSharedEGLContext keeps the wrapper.
     */
    private void initScreenCaptor() {
        eglContext = EglContextWrapper.createEglContext();
        if (eglContext.isEGL14Supported() && Build.VERSION.SDK_INT >= 17) {
            updateSharedEGLContext((EGLContext) eglContext.getEglContext());
        } else {
            updateSharedEGLContext((javax.microedition.khronos.egl.EGLContext) eglContext.getEglContext());
        }
    }

    /**
     * Surface state 1 maps to 270 degrees, 2 to 180 and 3 to 90; anything else maps to 0. The
     * fixed offset is added modulo 360, so state 1 with a 180-degree offset gives 90. The video
     * engine is told only when the result changes.
     */
    void setVideoMode(int state) {
        int degree = 0;
        switch (state) {
            case 1:
                degree = 270;
                break;
            case 2:
                degree = 180;
                break;
            case 3:
                degree = 90;
                break;
            default:
                break;
        }
        int offset = VideoUtils.surfaceRotationToRealWorldRotation(rotationFixedOffset);
        int broadcaseRotation = (degree + offset) % 360;
        if (broadcaseRotation != orientation) {
            orientation = broadcaseRotation;
            Trace.i(TAG, "orientationChanged -> " + orientation);
            if (videoEngine != null) {
                videoEngine.setDeviceOrientation(orientation);
            }
        }
    }

    /**
     * Starts playout rather than releasing anything, as the trace lines show. It does nothing for
     * the local uid or before config exists. With -1, every remote user is reset and unmuted, each
     * failure is printed without stopping the loop, and then playout starts; a single uid is
     * reset, unmuted and enabled.
     */
    private void releaseRemoteUser(long uid) {
        Trace.i(TAG, "startVoicePlayout ->" + uid);
        if (config != null && config.userId != uid) {
            if (uid == -1) {
                for (Long id : (Set<Long>) remoteUsers.keySet()) {
                    if (id != config.userId) {
                        try {
                            voiceEngine.resetRemoteStream(id);
                            voiceEngine.unmuteRemoteUser(id);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                voiceEngine.startPlayout();
            } else {
                voiceEngine.resetRemoteStream(uid);
                voiceEngine.unmuteRemoteUser(uid);
                voiceEngine.enableRemoteStream(uid);
            }
        }
        Trace.i(TAG, "startVoicePlayout done");
    }

    private void initAudioEffect() {
        audioEffectLoader = AudioEffectLoader.create(this);
        voiceEngine.setAudioEffectLoader(audioEffectLoader);
    }

    /**
     * Ignored unless running. In multi mode, reason 1 starts a relogin while no login is pending
     * and fewer than 2 attempts were counted, and reasons 2 and 3 leave the channel. The
     * disconnect event goes to the app only when no relogin is in flight.
     */
    private void handleDisconnectServer(int reason) {
        Trace.i(TAG, "onDisconnectServer:" + reason);
        if (engineState.get() != STATE_RUNNING) {
            Trace.i(TAG, "status not running");
            return;
        }
        connectStatus.set(4);
        Trace.d("Connect-Status-Test-Log", "status : " + connectStatus.get());
        if (isCallActive() && reason == 1) {
            if (needsReconnect()) {
                if (reconnectCount.getAndIncrement() < 2) {
                    Trace.i(TAG, "disconnect server, login again!");
                    tryRelogin();
                }
            }
        }
        if (reason == 3 || reason == 2) {
            leaveChannel();
        }

        if (!initialized.get()) {
            if (config != null) {
                NrtcReport.addEvent(new ReasonEvent(config.userId, String.valueOf(reason)));
            }
            postEvent(handler, new DisconnectServerEvent(this, eventHandler, reason));
        }
    }

    /**
     * Needs config; -1 removes every remote user from the voice engine, printing and skipping any
     * failure.
     */
    private void stopVoiceReceiving(long muid) {
        Trace.i(TAG, "stopVoiceReceiving ->" + muid);
        if (config.userId != muid) {
            if (muid == -1) {
                for (Long id : (Set<Long>) remoteUsers.keySet()) {
                    if (id != config.userId) {
                        try {
                            voiceEngine.removeRemoteUser(id);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                voiceEngine.removeRemoteUser(muid);
            }
        }
        Trace.i(TAG, "stopVoiceReceiving done");
    }

    /**
     * Called at each join before applyConfig, so no remote user, renderer or publish state carries
     * over from the last session.
     */
    private void clearChannelState() {
        pendingPeopleJoins.clear();
        remoteUsers.clear();
        lowEnergyPeers.clear();
        activeChannelId.set(-1);
        remoteSubscribeInfos.clear();
        synchronized (remoteRenderers) {
            remoteRenderers.clear();
        }
        videoPublished = false;
        audioSubscribed = false;
    }

    private void onProtocolIncompatible2(int errorCode) {
        Trace.i(TAG, "onProtocolIncompatible->" + errorCode);
        if (engineState.get() != STATE_RUNNING) {
            Trace.i(TAG, "status not running");
            return;
        }
        postEvent(handler, new ProtocolIncompatibleEvent(this, eventHandler, errorCode));
    }

    /**
     * The voice statistics for each user are collected before its stream is removed so the last
     * figures are kept.
     */
    private void deleteRemoteUser(long muid) {
        Trace.i(TAG, "deleteVoiceChannel ->" + muid);
        if (config.userId != muid) {
            if (muid == -1) {
                for (Long id : (Set<Long>) remoteUsers.keySet()) {
                    if (id != config.userId) {
                        try {
                            if (monitor2 != null) {
                                monitor2.collectVoiceRawPublic(id);
                            }
                            voiceEngine.removeStream(id);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                if (monitor2 != null) {
                    monitor2.collectVoiceRawPublic(muid);
                }
                voiceEngine.removeStream(muid);
            }
        }
        Trace.i(TAG, "deleteVoiceChannel done");
    }

    /**
     * Clears the process-wide state that an earlier engine may have left.
     */
    private void resetState() {
        audioDeviceType = 0;
        negotiatedProtocolVersion = 0;
    }

    /**
     * Defaults for a new engine: 15 fps, high-quality audio, role 1 (audience in multi mode),
     * proximity on, audio source 4, no bitrate ceiling and no special audio codec.
     */
    private void resetState2() {
        serverAudioRecord = false;
        serverVideoRecord = false;
        serverRecordSpeaker = false;
        serverRecordMode = 0;
        audioCallProximity = true;
        audioEnabled = true;
        videoQuality = 0;
        previewQuality = 0;
        role = 1;
        multiMode = false;
        fpsReported = false;
        cameraFacing = 0;
        audioMixEnabled = false;
        rotationFixedOffset = 0;
        liveEnabled = false;
        liveUrl = null;
        frameRate = 15;
        liveCompositingLayout = null;
        audioHighQuality = true;
        localVideoMuted = false;
        localAudioMuted = false;
        serverLiveRecord = false;
        captureOrientation = 0;
        fixedCropRatio = 0;
        videoMaxBitrate = -1;
        audioSpecialCodec = -1;
        audioRecordSource = 4;
        encryptType = 0;
        encryptKey = null;
        profileTraceDebug = false;
        profilesOnTestServer = false;
    }

    /**
     * Calls the handler directly on the calling thread; onLiveEvent routes it through the UI
     * thread first.
     */
    private void notifyLiveEvent(int event) {
        Trace.i(TAG, "onLiveEvent:" + event);
        if (eventHandler != null) {
            eventHandler.onLiveEvent(event);
        }
    }

    private void stopVoicePlayout(long muid) {
        Trace.i(TAG, "stopVoicePlayout ->" + muid);
        if (config.userId != muid) {
            if (muid == -1) {
                for (Long id : (Set<Long>) remoteUsers.keySet()) {
                    if (id != config.userId) {
                        voiceEngine.stopPlayout(id);
                    }
                }
            } else {
                voiceEngine.stopPlayout(muid);
            }
        }
        Trace.i(TAG, "stopVoicePlayout done");
    }

    /**
     * Maps 1 to 5 onto 3001 to 3005; any other value gives 0.
     */
    static int mapToCode3000(int type) {
        switch (type) {
            case 1:
                return 3001;
            case 2:
                return 3002;
            case 3:
                return 3003;
            case 4:
                return 3004;
            case 5:
                return 3005;
            default:
                return 0;
        }
    }

    /**
     * Role 1 counts as audience only in multi mode.
     */
    private boolean isAudience() {
        return multiMode && role == 1;
    }

    /**
     * Returns false only for the local uid. Each channel is created at the level of the lower of
     * the local and the user's protocol versions, so a remote on 13 with local 14 gets level 2.
     * With -1, every entry in remoteUsers is covered.
     */
    private boolean startVideoReceive(long uid) {
        Trace.i(TAG, "startVideoReceive ->" + uid);
        boolean needsSubscribe = config.userId != uid;
        if (needsSubscribe) {
            int audioQuality;
            if (uid == -1) {
                for (VideoFrameInfo info : (Collection<VideoFrameInfo>) remoteUsers.values()) {
                    videoEngine.createChannel(info.timestamp, mapResolutionLevel(Math.min(NEMediaEngine.getVersion(), info.width)));
                    videoEngine.setVideoCodecInfo(info.timestamp, callMode2, audioDisabled, isVideoSupportedMode());
                    audioQuality = mapResolutionLevel(Math.min(NEMediaEngine.getVersion(), info.width));
                    videoEngine.setProtocolVersion(info.timestamp, audioQuality);
                    videoEngine.startReceiving(info.timestamp);
                    videoEngine.startRendering(info.timestamp);
                    mediaEngine.startVideoReceiving(info.timestamp);
                }
            } else {
                VideoFrameInfo info = (VideoFrameInfo) remoteUsers.get(uid);
                if (info != null) {
                    videoEngine.createChannel(info.timestamp, mapResolutionLevel(Math.min(NEMediaEngine.getVersion(), info.width)));
                    videoEngine.setVideoCodecInfo(info.timestamp, callMode2, audioDisabled, isVideoSupportedMode());
                    audioQuality = mapResolutionLevel(Math.min(NEMediaEngine.getVersion(), info.width));
                    videoEngine.setProtocolVersion(info.timestamp, audioQuality);
                    videoEngine.startReceiving(info.timestamp);
                    videoEngine.startRendering(info.timestamp);
                    mediaEngine.startVideoReceiving(info.timestamp);
                }
            }
        }
        Trace.i(TAG, "startVideoReceive done");
        return needsSubscribe;
    }

    /**
     * Maps 1 to 3101, 2 to 3102 and 4 to 3104; any other value gives 0.
     */
    static int mapToCode3100(int type) {
        if (type != 4) {
            switch (type) {
                case 1:
                    return 3101;
                case 2:
                    return 3102;
                default:
                    return 0;
            }
        }
        return 3104;
    }

    /**
     * Reports "media_codec_hardware" when hardware encoding is supported and forced,
     * "media_codec_auto" when it is supported with texture input, and "media_codec_software"
     * otherwise.
     */
    private String getEncoderCodecName() {
        if (VideoCodecSelector.isEncoderHwSupported()) {
            if (VideoCodecSelector.getForceHardwareEncoder()) {
                return "media_codec_hardware";
            }
            if (VideoCodecSelector.isEncoderTexSupported()) {
                return "media_codec_auto";
            }
        }
        return "media_codec_software";
    }

    private void deleteVideoChannel(long uid) {
        Trace.i(TAG, "deleteVideoChannel ->" + uid);
        if (uid == -1) {
            for (VideoFrameInfo info : (Collection<VideoFrameInfo>) remoteUsers.values()) {
                videoEngine.destroyChannel(info.timestamp);
            }
        } else {
            videoEngine.destroyChannel(uid);
        }
        Trace.i(TAG, "deleteVideoChannel done");
    }

    /**
     * Maps 1 to 5 onto 1001 to 1005, 10 to 1110 and 11 to 1111; any other value gives 0.
     */
    static int mapToCode1000(int type) {
        switch (type) {
            case 1:
                return 1001;
            case 2:
                return 1002;
            case 3:
                return 1003;
            case 4:
                return 1004;
            case 5:
                return 1005;
            default:
                switch (type) {
                    case 10:
                        return 1110;
                    case 11:
                        return 1111;
                    default:
                        return 0;
                }
        }
    }

    /**
     * Same rules as getEncoderCodecName, applied to decoder support.
     */
    private String getDecoderCodecName() {
        if (VideoCodecSelector.isDecoderHwSupported()) {
            if (VideoCodecSelector.getForceHardwareDecoder()) {
                return "media_codec_hardware";
            }
            if (VideoCodecSelector.isDecoderTexSupported()) {
                return "media_codec_auto";
            }
        }
        return "media_codec_software";
    }

    private void stopVideoRendering(long uid) {
        Trace.i(TAG, "stopVideoRending(" + uid + ") start");
        if (uid == -1) {
            for (VideoFrameInfo info : (Collection<VideoFrameInfo>) remoteUsers.values()) {
                videoEngine.stopRendering(info.timestamp);
            }
        } else {
            videoEngine.stopRendering(uid);
        }
        Trace.i(TAG, "stopVideoRending(" + uid + ") done");
    }

    private static int mapResolutionLevel(int level) {
        // Level 12 maps to 1, level 13 and above map to 2, and anything lower maps to 0. Callers
        // pass the lower of the two sides' protocol versions.
        return level == 12 ? 1 : level >= 13 ? 2 : 0;
    }

    /**
     * Reports the AGC mode from two VoiceSettings flags: disable when the first is off, and
     * otherwise platform or SDK priority depending on the AGC flag.
     */
    private String getPlayoutEffectMode() {
        if (!VoiceSettings.isMuteEnabled()) {
            return "audio_effect_mode_disable";
        }
        if (!VoiceSettings.isAgcEnabled()) {
            return "audio_effect_mode_platform_builtin_priority";
        } else {
            return "audio_effect_mode_sdk_builtin_priority";
        }
    }

    /**
     * Also unsubscribes at the media engine, so receiving stops on both sides. With -1 every entry
     * in remoteUsers is covered.
     */
    private void stopVideoReceive2(long uid) {
        Trace.i(TAG, "stopVideoReceive(" + uid + ") start");
        if (uid == -1) {
            for (VideoFrameInfo info : (Collection<VideoFrameInfo>) remoteUsers.values()) {
                mediaEngine.unsubscribeVideo(info.timestamp);
                videoEngine.stopReceiving(info.timestamp);
            }
        } else {
            mediaEngine.unsubscribeVideo(uid);
            videoEngine.stopReceiving(uid);
        }
    }

    /**
     * Swaps levels 5 and 6 for reporting; all other levels pass through unchanged.
     */
    private static int swapQualityLevel(int level) {
        switch (level) {
            case 5:
                return 6;
            case 6:
                return 5;
            default:
                return level;
        }
    }

    private int unsubscribeVideo2(long uid) {
        return mediaEngine.unsubscribeVideo(uid);
    }

    /**
     * Uses the same three-way pattern as getPlayoutEffectMode, based on the headset monitor and
     * AEC flags.
     */
    private String getMixEffectMode() {
        if (!VoiceSettings.isHeadsetMonitor()) {
            return "audio_effect_mode_disable";
        }
        if (!VoiceSettings.isAecEnabled()) {
            return "audio_effect_mode_platform_builtin_priority";
        } else {
            return "audio_effect_mode_sdk_builtin_priority";
        }
    }

    /**
     * Single stream keeps any index; with simulcast an index below 4 is raised to 4, so 2 becomes
     * 4.
     */
    private int clampResolutionIndex(int category) {
        if (encoderParam == 0) {
            return category;
        }
        if (category < 4) {
            Trace.w(TAG, -300000L, "resolution is too low , resolutionIndex : " + category);
            return 4;
        }
        return category;
    }

    /**
     * Uses the same three-way pattern, based on the VAD and NS flags.
     */
    private String getSessionInfo() {
        if (!VoiceSettings.isVadEnabled()) {
            return "audio_effect_mode_disable";
        }
        if (!VoiceSettings.isNsEnabled()) {
            return "audio_effect_mode_platform_builtin_priority";
        } else {
            return "audio_effect_mode_sdk_builtin_priority";
        }
    }

    /**
     * True only when the user has a subscribe entry whose video is subscribed.
     */
    boolean isUserReady(long uid) {
        UserSubscribeInfo info = (UserSubscribeInfo) remoteSubscribeInfos.get(uid);
        return info != null && info.isVideoSubscribed();
    }

    /**
     * Reads multiMode as it is when applyConfig runs, so the multi-mode parameter must be set
     * before joining.
     */
    private void initCodecDefaults() {
        defaultAudioCodec = VoiceSettings.getCodecIndexLegacy(multiMode);
        defaultVideoCodec = VideoCodecSelector.getDefaultLevel(multiMode);
        Trace.i(TAG, "default audio codec=" + defaultAudioCodec + ", video codec=" + defaultVideoCodec);
        audioDisabled = false;
    }

    private void notifyNetUser(long muid) {
        if (engineState.get() == STATE_RUNNING && mediaEngine != null) {
            mediaEngine.resetVideoJitter(muid);
        }
    }

    private boolean isCustomMode(int resolutionIndex) {
        return resolutionIndex != 0 && resolutionIndex != 1;
    }

    /**
     * Takes the higher of the codec's maximum decode level and the user-set code, then lets the
     * limiter clamp it. With maximum 3 and a set code of 5, 5 goes to the limiter.
     */
    private int resolveVideoDecodeRes() {
        int defaultLevel = VideoCodecSelector.getLevel(EngineConfig2.appContext, multiMode);
        int maxLevel = VideoCodecSelector.getMaxLevel(multiMode);
        Trace.i(TAG, "default video encode res=" + defaultLevel + ", video decode res=" + maxLevel);

        int setLevel = VideoCodecSelector.levelToCode(videoQuality, defaultLevel);
        int targetLevel = Math.max(maxLevel, setLevel);
        Trace.i(TAG, "user setting video encode res=" + setLevel + ", video decode res=" + targetLevel);

        int privilegeLevel = bitrateCalculator.clamp(targetLevel);
        Trace.i(TAG, "privilege video decode res=" + privilegeLevel);
        return privilegeLevel;
    }

    /**
     * Hands the relogin reason to the app on the main-looper handler.
     */
    private void onReloginRequired(int reloginCode) {
        Trace.i(TAG, "re login callback , reason : " + reloginCode);
        ThreadUtils.runOnThread(handler, () -> notifyRelogin(reloginCode));
    }

    /**
     * Creates and stores an entry on the first lookup for a key, so later callers share the same
     * object.
     */
    final CallStatistics getStatisticsStore(int audioQuality) {
        CallStatistics stats = (CallStatistics) statisticsStores.get(audioQuality);
        if (stats == null) {
            stats = new CallStatistics();
            statisticsStores.put(audioQuality, stats);
        }
        return stats;
    }

    /**
     * Before config exists, all renderers are stopped; after that the local user's renderer keeps
     * running.
     */
    private void stopAllVideoRendering() {
        if (config == null) {
            stopVideoRendering(-1);
        } else {
            for (VideoFrameInfo info : (Collection<VideoFrameInfo>) remoteUsers.values()) {
                if (info.timestamp != config.userId) {
                    videoEngine.stopRendering(info.timestamp);
                }
            }
        }
    }

    private void notifyRelogin(int reason) {
        eventHandler.onReloginCallback(reason, config);
    }

    /**
     * Logs in only when no login or relogin is pending, and keeps the login result as
     * loginInProgress, which is returned. QoS and bitrate settings are pushed either way. Audio
     * bitrate limits are 64/32 in voice send mode, 48/32 with high-quality audio and 20/8
     * otherwise.
     */
    private boolean startSessionNet() {
        if (needsReconnect()) {
            loginInProgress.set(mediaEngine.login(buildMediaConfig(), buildLoginExtraConfig()));
        }
        updateEngineConfig();
        if (mediaEngine != null) {
            int maxRate = 20;
            boolean voiceSendMode = isVoiceSendMode();
            int minRate = 32;
            if (voiceSendMode) {
                maxRate = 64;
            } else if (audioHighQuality) {
                maxRate = 48;
            } else {
                minRate = 8;
            }
            mediaEngine.setAudioBitrateRttThreshold(maxRate, minRate, 500, 300);
        }
        return loginInProgress.get();
    }

    private void requestRelogin(int reason) {
        onReloginRequired(reason);
    }

    /**
     * True unless both a login and a relogin are pending; at join both flags are false, so a login
     * happens.
     */
    private boolean needsReconnect() {
        return !loginInProgress.get() || !initialized.get();
    }

    /**
     * Acts only while running and when the mode changes; the QoS parameters are pushed again.
     * Hardware-backed codecs use the compat overuse value, default 200, with 75 percent as the
     * lower bound (150). Software codecs use 85 and 50 percent (85 * 0.5 = 42.5, truncated to 42).
     */
    private void updateOveruseThreshold(int mode) {
        if (engineState.get() == STATE_RUNNING && mediaEngine != null) {
            if (bandwidthMode != mode) {
                bandwidthMode = mode;
                applyEngineSettings();
                CodecSpec spec = new CodecSpec(mode);
                boolean hwEncoder = spec.isHardwareBacked();
                float rate = hwEncoder ? 0.75f : 0.5f;
                int bad = hwEncoder ? CompatManager.getInt(ConfigKeys.ENCODER_OVERUSE, 200) : 85;
                int tr = (int) (bad * rate);
                mediaEngine.setEncodeUsageThresholdPercent(tr, bad);
                Trace.i(TAG, "overuse setEncodeUsageThresholdPercent->" + tr + "," + bad);
            }
        }
    }

    /**
     * Only while running. With no pending login it counts an attempt, clears the pending mark and
     * starts a relogin, setting status 3 when it starts. With a login pending it only marks one so
     * a timeout can retry. Returns whether a relogin is in flight.
     */
    private boolean tryRelogin() {

        if (this.engineState.get() == STATE_RUNNING) {

            if (needsReconnect()) {

                int count = this.reconnectCount.incrementAndGet();
                this.destroyed.set(false);
                this.initialized.set(mediaEngine.relogin());
                if (this.initialized.get()) {

                    connectStatus.set(3);
                    Trace.d("Connect-Status-Test-Log", "status : " + connectStatus.get());
                }

                Trace.i("RtcEngineImpl", "try relogin, count=" + count);

            } else {
                this.destroyed.set(true);
            }
        }

        return this.initialized.get();


    }

    /**
     * Needs config. Proxies come from compat NET_PROXY or from config.proxy joined with commas.
     * TURN groups are joined with '#' and items within a group with commas, skipping empty ones:
     * [[a, b], [c]] becomes "a,b#c". An enabled compat NET_TURN replaces config.turn with one
     * single-item group.
     */
    private NEMediaEngineConfig buildMediaConfig() {
        String proxy;
        if (CompatManager.isEnabled(ConfigKeys.NET_PROXY)) {
            // 优先使用run-time参数
            proxy = (String) CompatManager.getRaw(ConfigKeys.NET_PROXY);
        } else {
            StringBuilder proxyBuilder = new StringBuilder();
            if (this.config.proxy != null) {
                for (String p : this.config.proxy) {
                    if (!StringUtils.isEmpty(p)) {
                        if (proxyBuilder.length() > 0) {

                            proxyBuilder.append(",");
                        }
                        proxyBuilder.append(p);
                    }
                }
            }
            proxy = proxyBuilder.toString();
        }
        if (CompatManager.isEnabled(ConfigKeys.NET_TURN)) {
            // 优先使用run-time参数
            this.config.turn = new ArrayList<>();
            List<String> aItem = new ArrayList<>();
            aItem.add((String) CompatManager.getRaw(ConfigKeys.NET_TURN));
            this.config.turn.add(aItem);
        }
        StringBuilder turnBuilder = new StringBuilder();
        for (List<String> aConfig : this.config.turn) {
            if (turnBuilder.length() > 0) {
                turnBuilder.append("#");
            }
            StringBuilder aSub = new StringBuilder();
            for (String aItem : aConfig) {
                if (!StringUtils.isEmpty(aItem)) {
                    if (aSub.length() > 0) {
                        aSub.append(",");
                    }
                    aSub.append(aItem);
                }
            }
            turnBuilder.append(aSub.toString());
        }

        String imsi = NetworkInfo2.getSimOperator(EngineConfig2.appContext);

        // The ISP is parsed from the SIM operator digits after a "460" prefix, so "46011" gives
        // 11; any other operator gives 0.
        int isp = 0;
        if (StringUtils.isNotEmpty(imsi) && imsi.startsWith("460")) {
            String aIsp = imsi.substring(3);
            if (StringUtils.isDigitsOnly(aIsp)) {
                isp = Integer.parseInt(aIsp);
            }
        }

        NEMediaEngineConfig mediaConfig = new NEMediaEngineConfig();
        mediaConfig.setClientType(this.config.userType);
        mediaConfig.setAppType(this.config.appKeyChannel);
        mediaConfig.setProxyIp(StringUtils.isEmpty(proxy) ? null : proxy);
        mediaConfig.setTurnIp(turnBuilder.toString());
        mediaConfig.setCheckProxy(!StringUtils.isEmpty(proxy));
        mediaConfig.setClientId(this.config.userId);
        mediaConfig.setChannelId(this.config.channel);
        mediaConfig.setPunching(this.config.p2p);
        mediaConfig.setDoubleTunnelKey(this.config.dTunnel);
        if (this.config.networkProxy != null) {
            ClientSocks5Info socks5Info = new ClientSocks5Info();
            socks5Info.setType(this.config.networkProxy.scheme);
            socks5Info.setUserName(this.config.networkProxy.userName);
            socks5Info.setPassword(this.config.networkProxy.userPassword);
            socks5Info.setSocks5Addr(this.config.networkProxy.host + ":" + this.config.networkProxy.port);
            mediaConfig.setUseSocks5Proxy(true);
            mediaConfig.setSocks5Info(socks5Info);
        }
        mediaConfig.setLogPath(StringUtils.isEmpty(this.logDir) ? "" : this.logDir);
        mediaConfig.setLogFileName("nrtc_engine");

        mediaConfig.setLogLevel(getTraceFilter());
        mediaConfig.setVideoParameter(defaultVideoCodec);

        mediaConfig.setVideoResolution(resolveVideoDecodeRes());

        mediaConfig.setAudioParameter(defaultAudioCodec);
        mediaConfig.setVoipMode(this.videoEnabled);
        mediaConfig.setAudience(isAudience());
        mediaConfig.setEncryptToken(new String(this.config.encryptToken));
        mediaConfig.setEncryptType(this.config.encrypt_type);
        mediaConfig.setNetType(NetworkInfo2.getNetworkType(EngineConfig2.appContext));
        mediaConfig.setIspType(isp);
        mediaConfig.setOsType(EngineConfig2.osType);

        // Screen resolution is sent only when the engine version code is at least 1011.
        if (versionCode() >= 1011) {
            mediaConfig.setScreenResolution(getScreenLevel());
        }
        mediaConfig.setSupportAudioRecord(this.serverAudioRecord);
        mediaConfig.setSupportVideoRecord(this.serverVideoRecord);
        mediaConfig.setRecordType(this.serverRecordMode);
        mediaConfig.setHostSpeaker(this.serverRecordSpeaker);
        mediaConfig.setMeetingMode(this.multiMode);
        mediaConfig.setBypassIsHost(!StringUtils.isEmpty(this.liveUrl));
        mediaConfig.setSupportBypassRtmp(this.multiMode && this.liveEnabled);
        mediaConfig.setBypassRtmpUrl(this.liveUrl);
        if (this.liveCompositingLayout != null) {
            mediaConfig.setParticipantMode(this.liveCompositingLayout.mode);
            mediaConfig.setLayoutString(this.liveCompositingLayout.extraInfo);
        }
        mediaConfig.setSupportBypassRtmpRecord(this.serverLiveRecord);
        mediaConfig.setAudioSampleRate(this.audioHighQuality);
        mediaConfig.setAudioJitterBufferType(this.audioJitterType);
        mediaConfig.setLogCallback(false);

        mediaConfig.setTurnIp(turnBuilder.toString());
        mediaConfig.setProxyIp(proxy);

        mediaConfig.setNewQos(bweMode == 1);

        // These two are set from defaultMediaOption first; the compat values set below replace
        // them.
        mediaConfig.setAvSyncMode(EngineConfig2.defaultMediaOption);
        mediaConfig.setVideoStuckThreshold(EngineConfig2.defaultMediaOption);

        mediaConfig.setAudioStuck20msThreshold((Integer) CompatManager.getValue(ConfigKeys.STATISTIC_20_STUCK_THD, 80));
        mediaConfig.setAudioStuck60msThreshold((Integer) CompatManager.getValue(ConfigKeys.STATISTIC_60_STUCK_THD, 120));
        mediaConfig.setVideoStuckThreshold((Integer) CompatManager.getValue(ConfigKeys.VIDEO_STATISTIC_STUCK_THD, 400));
        mediaConfig.setAvSyncMode((Integer) CompatManager.getValue(ConfigKeys.AVSYNC_MODE, 1));

        mediaConfig.setVideoLoopback(this.videoLoopback);

        mediaConfig.setAudioLoopback(this.audioLoopback);

        mediaConfig.setPublishFallbackOption(this.mixMode);

        mediaConfig.setReproxyAddrs(this.config.reproxy);

        return mediaConfig;
    }

    private void applyVideoEvent(int event) {
        notifyLiveEvent(event);
    }

    private LoginExtraConfig buildLoginExtraConfig() {
        LoginExtraConfig extra = new LoginExtraConfig();
        extra.setEncryptType(this.encryptType);
        extra.setEncryptKey(this.encryptKey);
        // the key itself is never written to the log
        Trace.d("RtcEngineImpl", "encrypt , type : " + extra.getEncryptType() + " , key : " + (StringUtils.isEmpty(extra.getEncryptKey()) ? "" : "***"));
        return extra;
    }

    private void applyPublishMode(int mode) {
        onProtocolIncompatible2(mode);
    }

    private void applyAudioMode(int mode) {
        handleDisconnectServer(mode);
    }

    /**
     * True only in live mode, that is multi mode with liveEnabled.
     */
    private boolean isLocalAudioReady() {

        if (isCallActive() && this.liveEnabled) {
            return true;
        }

        return false;
    }

    /**
     * Returns multiMode; callers use it to separate multi-user sessions from one-to-one calls.
     */
    private boolean isCallActive() {

        return this.multiMode;
    }

    @Override
    public int fillAudioFrame(long recordId, WrappedNativeAudioFrame data) {

        if (this.mediaEngine != null) {
            boolean res = this.mediaEngine.sendAudio(data);
            int finalRes = 0;
            if (res) {
                finalRes = 0;
            } else {
                finalRes = -1;
            }
            return finalRes;
        }
        return 0;
    }

    @Override
    public WrappedNativeAudioFrame obtainAudioFrame(long userId, int count) {

        if (this.mediaEngine != null) {

            // The first normal frame from each user reports a first-package event of type 0;
            // StatsCollector's flag stops repeats.
            WrappedNativeAudioFrame wrappedNativeAudioFrame = this.mediaEngine.getAudio(userId, count);

            if (wrappedNativeAudioFrame != null && wrappedNativeAudioFrame.isNormal()) {

                if (StatsCollector.getInstance().trySetFirstFlag(userId, 0)) {

                    if (config != null) {
                        RecvFirstPackageEvent event = new RecvFirstPackageEvent(String.valueOf(config.channel), String.valueOf(userId), 0);
                        NrtcReport.addEvent(event);
                    }
                }
            }

            return wrappedNativeAudioFrame;

        } else {
            Trace.e("RtcEngineImpl", "get audio err , mNEMediaEngine is null");
            return null;
        }
    }

    @Override
    public void onServerResetStats() {

        postEvent(this.handler, new HandlerTask(this.eventHandler) {

            @Override
            public void dispatch(IRtcEventHandler handler) {
                handler.onServerResetStats();
            }
        });
    }

    @Override
    public void notifyCaptureStopped() {

        postEvent(this.handler, new CapturerStoppedEvent(this, this.eventHandler));
    }

    @Override
    public void onProfileLimitChanged(int codecType) {
        Trace.i("RtcEngineImpl", "onVideoSenderCodecChanged->" + codecType);
        // The codec change is handled on the UI thread.
        ThreadUtils.runOnUiThread(() -> updateOveruseThreshold(codecType));
    }

    @Override
    public void onAudioEvent(int protocolCode, int notifyCode) {
        postEvent(handler, new AudioEffectPlayEvent(this, eventHandler, protocolCode, notifyCode));
    }

    @Override
    public void onAudioDeviceChanged(int code, int delay, Set netStatus, boolean active) {
        onSessionStateChanged(code, delay, netStatus, active);
    }

    @Override
    public void onAudioMessage(final int code, final String msg) {
        Trace.i("RtcEngineImpl", "onAudioDeviceEvent->" + code + "#" + msg);
        postEvent(handler, new AudioDeviceEvent(this, eventHandler, code, msg));
    }

    @Override
    public void onChannelInfo(final int cmd, long[] uidList, int[] stateList, final int mode) {
        if (uidList.length < cmd || stateList.length < cmd) {
            return;
        }
        if (this.userIds == null || this.userStates == null || this.userIds.length < cmd) {
            this.userIds = new long[cmd];
            this.userStates = new int[cmd];
        }
        for (int i = 0; i < cmd; i++) {
            long uid = uidList[i];
            int state = stateList[i];
            if (uid == 0) {
                uid = this.config.userId;
            }
            this.userIds[i] = uid;
            this.userStates[i] = state;
        }
        postEvent(handler, new ReportSpeakerEvent(this, eventHandler, cmd, mode));
    }

    @Override
    public void onLowStorage(final long bytes) {
        Trace.e("RtcEngineImpl", "onLowStorageSpaceWarning ->" + bytes);
        postEvent(handler, new LowStorageEvent(this, eventHandler, bytes));
        // Below 10 MiB (10,485,760 bytes) the recorder is disposed after the warning is posted.
        if (bytes < 10 * 1024 * 1024) {

            this.recorder.dispose2();
        }
    }

    @Override
    public void onFrameResolutionChanged(final long uid, final int width, final int height, final int degree) {
        Trace.i("RtcEngineImpl", "onFrameResolutionChanged->" + uid + "#" + width + "x" + height + ":" + degree);
        postEvent(handler, new FrameResolutionEvent(this, eventHandler, uid, width, height, degree));
    }

    @Override
    public void notifyEvent(final long uid, final int code, final String msg) {
        Trace.i("RtcEngineImpl", "onVideoDeviceEvent->" + uid + "#" + code + "#" + msg);
        // Code 5 reports the camera call as started and 4 as stopped; 10 and 11 are only counted.
        // Every code still reaches the app.
        if (code == 5) {
            ApiCallEvent callApi = new ApiCallEvent(FunctionEventTracker.setCamera, true);
            NrtcReport.addEvent(callApi);
        } else if (code == 4) {
            ApiCallEvent callEndEvent = new ApiCallEvent(FunctionEventTracker.setCamera, false);
            NrtcReport.addEvent(callEndEvent);
        } else if (code == 10 || code == 11) {
            MonitorEvents.record(MonitorEvents.VIDEO_DEVICE_EVENT);
        }
        postEvent(handler, new VideoDeviceEvent(this, eventHandler, code, msg));
    }

    @Override
    public void onAvRecordingStart(final long uid, final String file) {

        // A uid of 0 stands for the local user in recording callbacks.
        final long useId = uid == 0 ? this.config.userId : uid;
        Trace.i("RtcEngineImpl", "onAVRecordingStart ->" + uid);
        postEvent(handler, new AVRecordingStartEvent(this, eventHandler, useId, file));
    }

    @Override
    public void onSnapshot(final long uid, final boolean success, final String path) {
        Trace.i("RtcEngineImpl", "onSnapshot->" + uid + "#" + success);
        postEvent(handler, new SnapshotResultEvent(this, eventHandler, uid, success, path));
    }

    @Override
    public void onMixingUpdated(AudioMixing audioMixing) {
        // A null mixing state reports -1 for both position and duration.
        final long sOffset = audioMixing == null ? -1 : audioMixing.getCurrentMs();
        final long sDur = audioMixing == null ? -1 : audioMixing.getDurationMs();
        postEvent(handler, new AudioMixingProgressEvent(this, eventHandler, sOffset, sDur));
    }

    @Override
    public void onAudioRecordingStart(String file) {
        Trace.i("RtcEngineImpl", "onAudioRecordingStart");
        postEvent(handler, new AudioRecordingStartEvent(this, eventHandler, file));
    }

    @Override
    public void notifyCaptureStarted(boolean initialized) {
        postEvent(handler, new CapturerStartedEvent(this, eventHandler, initialized));
    }

    @Override
    public void onDeviceModuleInitializeResult(boolean initialized) {
        postEvent(handler, new HandlerTask(eventHandler) {
            @Override
            public void dispatch(IRtcEventHandler handler) {
                handler.onDeviceModuleInitializeResult(initialized);
            }
        });
    }

    @Override
    public void onNetworkChanged(boolean existAudioActive, boolean existVideoActive, boolean lostAudioActive, int state) {

        if (this.engineState.get() != STATE_RUNNING) {

            return;
        }

        if (lostAudioActive && !SdkEnvironmentLogger.isActiveState(state)) {

            //获取sdk设置的视频码率
            Size size = MediaController.getInstance().getVideoResolution(state);
            PublishVideoProfile profile = new PublishVideoProfile(state, size.getWidth(), size.getHeight(), frameRate);
            int bitrate = this.mediaEngine.getVideoDefaultBitrate(profile, NetworkInfo2.getNetworkType(EngineConfig2.appContext));
            MediaController.getInstance().setVideoDefaultBitrate(bitrate * 1000, state);
            Trace.i("RtcEngineImpl", "onChange : video bitrate : " + bitrate + " , type:" + state + " , w : " + size.getWidth() + " , h : " + size.getHeight() + " , r : " + this.frameRate);

        }
    }

    @Override
    public void pushVideoFrame(final byte[] data, final int msgType, final int len, final int width, final int height, final int rotate) {

        if (mediaEngine == null) {
            return;
        }

        // data intercepted by the debug codec is not forwarded to the media engine
        if (!debugCodec.onReceiveVideo(data, msgType, len, width)) {
            this.mediaEngine.sendVideo(data, msgType, len, width, height, rotate);
        }
        // Send-rate statistics count each frame even when the debug codec took it.
        if (monitor2 != null) {
            monitor2.getNetworkStats().recordVideoSendRate(msgType, len);
        }
        if (videoCapture != null) {
            videoCapture.recordFrame(len, msgType);
        }
    }

    @Override
    public boolean setUserRecording(final long userId, final long channelId) {
        if (!voiceEngine.bindUserChannel(userId, channelId)) {
            return false;
        }
        if (callMode2 == 5 && !videoEngine.registerAvRecording(userId, channelId)) {
            voiceEngine.bindUserChannel(userId, 0);
            return false;
        }
        return true;
    }

    @Override
    public boolean onPlaybackFrame(AudioFrame frame) {
        MonitorEvents.record(MonitorEvents.AUDIO_FRAME_FILTER);
        return eventHandler == null || eventHandler.onAudioFrameFilter(frame);
    }

    @Override
    public boolean onVideoFrameFilter(VideoFrame frame, boolean isReverse1) {
        MonitorEvents.record(MonitorEvents.VIDEO_FRAME_FILTER);

        if (this.eventHandler != null) {
            return this.eventHandler.onVideoFrameFilter(frame, isReverse1);
        } else {
            return false;
        }


    }

    @Override
    public boolean onVideoFramesFilter(com.netease.nrtc.sdk.video.VideoFrame sourceImage, com.netease.nrtc.sdk.video.VideoFrame[] image, VideoFilterParameter filterParameter) {
        MonitorEvents.record(MonitorEvents.VIDEO_FRAME_FILTER);

        if (this.eventHandler != null) {
            return this.eventHandler.onVideoFrameFilter(sourceImage, image, filterParameter);
        } else {
            return false;
        }
    }

    @Override
    public void onNetworkTypeChanged(final int type) {
        Trace.i("RtcEngineImpl", "onConnectionTypeChanged (" + type + ")");
        connectionType = type;
        postEvent(this.handler, new ConnectionTypeEvent(this, eventHandler, type));

        if (this.config != null) {

            if (type == 70) {
                return;
            }
            if (this.engineState.get() == STATE_RUNNING) {

                this.mediaEngine.setNetType(type);
            }

            tryRelogin();
        }
    }

    @Override
    public void onAudioStatus(int joinResult, int joinLocalId) {
        postEvent(handler, new AudioEffectPreloadEvent(this, eventHandler, joinResult, joinLocalId));
    }

    @Override
    public void onFrameError(final long receiver, final int type) {
        // The key frame request runs on the handler thread, with the arguments passed as type
        // first and receiver second.
        ThreadUtils.runOnThread(this.handler, () -> handleKeyFrameRequest(type, receiver));
    }

    @Override
    public void onAvRecordingCompletion(final long uid, final String file) {
        final long useId = uid == 0 ? this.config.userId : uid;
        Trace.i("RtcEngineImpl", "onAVRecordingCompletion ->" + uid);
        postEvent(handler, new AVRecordingCompletionEvent(this, eventHandler, useId, file));
    }

    @Override
    public void onAudioRecordingCompletion(String file) {
        Trace.i("RtcEngineImpl", "onAudioRecordingCompletion");
        postEvent(handler, new AudioRecordingCompletionEvent(this, eventHandler, file));
    }

    @Override
    public boolean setAudioRecording(long uid) {
        boolean muted = this.multiMode && this.role == 1;
        return this.voiceEngine.muteRemoteUser(uid, muted);
    }

    @Override
    public void onAudioStateChanged(final int event) {
        Trace.i("RtcEngineImpl", "onAudioMixingEvent->" + event);
        postEvent(handler, new AudioMixingEvent(this, eventHandler, event));
    }

    @Override
    public void onFirstFrameAvailable(final long uid) {
        Trace.i("RtcEngineImpl", "onFirstVideoFrameAvailable->" + uid);
        postEvent(handler, new FirstVideoFrameAvailableEvent(this, eventHandler, uid));
    }

    @Override
    public void onRenderFps(final long uid, final int fps) {
        // Frame rates are only forwarded after fpsReported is set; earlier ones are dropped.
        if (fpsReported) {
            postEvent(handler, new VideoFpsEvent(this, eventHandler, uid, fps));
        }
    }

    @Override
    public void onFrameDropped(long uid) {

        // A dropped frame resets that user's video jitter buffer on the handler thread while
        // running.
        ThreadUtils.runOnThread(this.handler, () -> notifyNetUser(uid));
    }

    @Override
    public synchronized int disableVideo() {
        Trace.i("RtcEngineImpl", "disable video");
        if (videoEnabled) {
            videoEnabled = false;
            if (this.engineState.get() == STATE_RUNNING) {
                // 切换到纯音频模式
                switchToAudioMode();
            }
            updateAutoPublishStatus();
        } else {
            Trace.i("RtcEngineImpl", "video is already disabled");
        }
        if (!videoEnabled) {
            monitor.stop();
        }
        if (!videoEnabled) {
            return 0;
        }
        return -1;
    }

    @Override
    public synchronized int dispose() {
        Trace.i("RtcEngineImpl", "dispose");

        if (engineState.get() == STATE_RUNNING) {
            Trace.w("RtcEngineImpl", "dispose warning: need leave channel!");
            leaveChannel();
        }

        if (eglContext != null) {
            eglContext.release();
        }

        audioEffectLoader.release();
        // media engine
        AppForegroundMonitor.getInstance().stop();
        mediaEngine.dispose();
        // voice
        voiceEngine.dispose();
        // video
        videoEngine.dispose();
        //monitor
        if (monitor2 != null) {
            monitor2.stop();
        }

        if (videoCapture != null) {
            videoCapture.release();
        }

        // release audio device module
        audioDevice.stop();

        NetworkStateObserver.getInstance().removeListener(this);

        StatsCollector.getInstance().clear();

        updateLocks(false);

        ProfileManager.getBackend().stop();

        voiceEngine = null;
        videoEngine = null;
        audioDevice = null;
        recorder = null;

        monitor.stop();
        monitor = null;
        eventHandler = null;

        SharedResources.release();
        CompatManager.release();
        timeoutWatcher.release();
        MonitorEvents.reset();
        // The audio dump directory is reported with the channel, or 0 when no config exists, when
        // it contains files.
        String savePath = getAudioDumpDir(logDir);
        if (FileUtils.isNotEmpty(savePath)) {
            NrtcReport.addEvent(new LogFileEvent(config != null ? config.channel : 0L, savePath));
        }

        connectStatus.set(0);
        Trace.d("Connect-Status-Test-Log", "status : " + connectStatus.get());
        NrtcReport.release();
        Trace.i("RtcEngineImpl", "dispose done");
        Trace.ReturnTrace();
        return 0;
    }

    @Override
    public void onLiveEvent(int event) {
        // The live event reaches the app from the UI thread.
        ThreadUtils.runOnUiThread(() -> applyVideoEvent(event));
    }

    @Override
    public void onProtocolIncompatible(int mode) {
        ThreadUtils.runOnUiThread(() -> applyPublishMode(mode));
    }

    @Override
    public void onPublicIpChange(String ip, boolean ipv6) {
        ThreadUtils.runOnUiThread(() -> notifyPublicIpChange(ip, ipv6));
    }

    /**
     * Under the remoteRenderers lock, each remote whose uid has an entry in pubResults gets its video
     * subscription refreshed; the result is only passed to the app in multi mode.
     */
    @Override
    public void onPublishVideoResult(Map pubResults, int errorCode) {
        synchronized (remoteRenderers) {
            for (RemoteSubscribeLocalInfo remote : remoteRenderers) {
                if (pubResults.get(remote.getVideoType()) != null) {
                    videoEngine.setCropModeWithEvent(true, remote.getVideoType());
                }
            }
        }

        if (!multiMode) {
            return;
        }
        postEvent(handler, new PublishVideoResultEvent(this, eventHandler, errorCode));
    }

    @Override
    public void onJoinResult(int joinResult, int joinLocalId) {
        postEvent(handler, new HandlerTask(eventHandler) {
            @Override
            public void dispatch(IRtcEventHandler handler) {
                handler.onJoinResult(joinResult, joinLocalId);
            }
        });
    }

    @Override
    public void onForceIdrFrame(long chid, int ssrc) {
        // Before the call is established the forced frame request is ignored.
        if (started.get()) {
            videoEngine.setCaptureMode(ssrc);
        }
    }

    @Override
    public void onReloginCallback(int msgid) {
        ThreadUtils.runOnUiThread(() -> requestRelogin(msgid));
    }

    @Override
    public void onPeopleLeft(long uid, int type) {
        ThreadUtils.runOnUiThread(() -> handleUserLeave(uid, type));
    }

    @Override
    public void onFirstFrameReceived(long uid) {
        Trace.i("RtcEngineImpl", "onFirstFramePkgReceived->" + uid);
        if (config != null) {
            NrtcReport.addEvent(new RecvFirstPackageEvent(String.valueOf(config.channel),
                    String.valueOf(uid), 1));
        }
    }

    @Override
    public synchronized int enableVideo() {
        if (!videoEnabled) {
            videoEnabled = true;

            if (engineState.get() == STATE_RUNNING) {
                switchToVideoMode();
            }

            updateAutoPublishStatus();
        } else {
            Trace.i("RtcEngineImpl", "video is already enabled");
        }

        if (videoEnabled && !audioMixEnabled) {
            monitor.start();
        }

        Trace.i("RtcEngineImpl", "enable video : " + videoEnabled);
        return videoEnabled ? 0 : -2;
    }

    @Override
    public void onFirstFrameRendered(long uid) {
        Trace.i("RtcEngineImpl", "onFirstFrameRendered->" + uid);
        if (config != null && config.userId != uid &&
                StatsCollector.getInstance().trySetFirstFlag(uid, 1)) {
            NrtcReport.addEvent(new RecvFirstFrameEvent(config.channel, uid, 1));
        }

        postEvent(handler, new FirstVideoFrameRenderedEvent(this, eventHandler, uid));
    }

    @Override
    public int getConnectStatus() {
        return connectStatus.get();
    }

    @Override
    public synchronized RtcParameters getParameters(RtcParameters expectedParameters) {
        final RtcParameters result = new RtcParameters();
        final List<String> keys = new ArrayList<>();
        final Privilege maxPrivilege = EnvironmentUtil.isDebuggable(EngineConfig2.appContext) ? Privilege.PROTECTED : Privilege.PUBLIC;
        keys.addAll(expectedParameters == null ? RtcParameters.getReadableKeys(maxPrivilege) :
                RtcParameters.getReadableKeys(expectedParameters.keys(), maxPrivilege));

        for (String key : keys) {
            final Object value = getParameter(key);
            if (value == null) {
                result.removeParameters(key);
            } else {
                try {
                    result.setObject(key, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    @Override
    public synchronized int getRole() {
        return this.role;
    }

    @Override
    public synchronized boolean isAutoPublishVideo() {
        return this.autoPublishVideo;
    }

    @Override
    public synchronized boolean isAutoSubscribeAudio() {
        return this.autoSubscribe;
    }

    @Override
    public synchronized boolean isAutoSubscribeVideo() {
        return this.autoSubscribe;
    }

    @Override
    public synchronized boolean isMicrophoneMute() {
        return voiceEngine.isFrameFilterEnabled();
    }

    @Override
    public synchronized boolean isSpeakerphoneOn() {
        return audioDevice.getSelectedAudioDevice() == 0;
    }

    @Override
    public synchronized int joinChannel(RtcConfig config, long after) {
        Trace.i("RtcEngineImpl", "joinChannel");
        Checker.checkNotNull(config, "join channel error [config is null]");

        if (!engineState.compareAndSet(STATE_IDLE, 2)) {
            Trace.e("RtcEngineImpl", "joinChannel error (status not stop)");
            return -1;
        }
        connectStatus.set(1);
        Trace.d("Connect-Status-Test-Log", "status : " + connectStatus.get());
        NrtcReport.setSessionId(MD5.md5(String.format("%s:%s%s", config.channel, config.userId, System.currentTimeMillis())));
        CompatManager.applyReleaseConfig(config.grayReleased, EngineConfig2.mediaState);
        LogTraceInfo watcher = config.logTrace;
        if (watcher != null && watcher.isValid()) {
            timeoutWatcher.watch(watcher);
        }
        voiceEngine.setCaptureCompat(CompatManager.getInt(ConfigKeys.AGC_NEAR_NOISE_GATE, 0));
        voiceEngine.setPlayoutCompat(CompatManager.getInt(ConfigKeys.AGC_FAR_NOISE_GATE, 0));
        // A failed voice engine init resets connectStatus and puts engineState back to
        // STATE_IDLE, so a later join can pass the compare-and-set above.
        if (!voiceEngine.init(profilesOnTestServer)) {
            Trace.e("RtcEngineImpl", "joinChannel error (voe init error)");
            engineState.set(STATE_IDLE);
            connectStatus.set(0);
            Trace.d("Connect-Status-Test-Log", "status : " + connectStatus.get());
            return -2;
        }

        clearChannelState();
        applyConfig(config);
        if (monitor2 != null) {
            monitor2.start();
        }
        callMonitor.start();

        // On success the state moves to running only now, so callbacks that check for running
        // ignore anything earlier.
        boolean ok = startSessionNet();
        if (ok) {
            engineState.set(STATE_RUNNING);
            if (monitor2 != null) {
                monitor2.start();
            }
            MediaController.getInstance().init(EngineConfig2.appContext);
            MediaController.getInstance().updateListener(this, true);
            NetworkStateObserver.getInstance().start(EngineConfig2.appContext);
            // Profile settings are only taken from the first join that starts the backend; later
            // joins leave the running profiler as it is.
            if (!ProfileManager.getBackend().isStub()) {
                ProfileManager.getBackend().init(audioHighQuality);
                ProfileManager.getSink().setSessionId(String.valueOf(config.channel));
                ProfileManager.getSink().setNetLoop(autoRotate);
                ProfileManager.getSink().setSdkLoop(EngineConfig2.debugFlagS);
                DeviceInfo device = CompatManager.getDeviceInfo();
                ProfileManager.getSink().setDeviceModel(device != null ? device.getModel() : "");
                ProfileManager.getBackend().start();
            }

            if (isLocalAudioReady()) {
                MonitorEvents.record(MonitorEvents.CHANNEL_LIVE,
                        liveCompositingLayout == null ? 0 : (liveCompositingLayout.mode + 1));
            } else {
                MonitorEvents.record(isCallActive()
                        ? MonitorEvents.CHANNEL_ACTIVE : MonitorEvents.CHANNEL_DEFAULT);
            }
        } else {
            engineState.set(STATE_IDLE);
            connectStatus.set(0);
            Trace.d("Connect-Status-Test-Log", "status : " + connectStatus.get());
        }
        // The base time and the crash-catch setting are applied whether or not login started.
        callMonitor.setBaseTime(after);
        boolean crashCatchEnabled = CompatManager.getBoolean(ConfigKeys.CRASH_CATCH_ENABLE, false);
        CrashCatchPrefs.setCrashCatchEnabled(EngineConfig2.appContext, crashCatchEnabled);
        Trace.i("RtcEngineImpl", "enableCrashCatch from config: " + crashCatchEnabled);
        Trace.i("RtcEngineImpl", "joinChannel (" + (ok ? "ok" : "failed") + ")");
        return ok ? 0 : -5;
    }

    @Override
    public synchronized int leaveChannel() {
        Trace.i("RtcEngineImpl", "leaveChannel");
        loginInProgress.set(false);
        initialized.set(false);
        destroyed.set(false);
        reconnectCount.set(0);

        if (!engineState.compareAndSet(STATE_RUNNING, 4)) {
            Trace.e("RtcEngineImpl", "leaveChannel error (status not running)");
            return -1;
        }

        if (started.getAndSet(false)) {
            voiceEngine.stop();
            mediaEngine.reportCycleStats(config.channel, config.userId);
            reportClientInfo();
        }

        // Removes queued audio device callbacks tagged with the listener class so none run after
        // leaving.
        ThreadUtils.removeRunnableOnThreadWithToken(handler, AudioDeviceManager.AudioDeviceListener.class);

        if (monitor2 != null) {
            monitor2.stop();
        }

        MediaController.getInstance().updateListener(this, false);
        MediaController.getInstance().release();
        NetworkStateObserver.getInstance().stop();
        // Teardown order: sending, then remote rendering, receiving and channels, then local
        // video, then voice playout, users and streams, and the recorder and audio device last.
        stopVoiceSend();
        stopAllVideoRendering();
        stopVideoReceive2(-1L);
        deleteVideoChannel(-1L);
        stopVideoSend();
        stopAllVoicePlayout();
        stopVoiceReceiving(-1L);
        deleteRemoteUser(-1L);
        recorder.stop();
        audioDevice.stop();

        if (monitor2 != null) {
            VoiceRxStatistics statistics = monitor2.getBestVoiceRx();
            configureVoice(statistics.freezeSessionRate, statistics.gapPacketCount, statistics.outOfDatePacketCount);
        } else {
            configureVoice(0, 0, 0);
        }

        // The state returns to idle before the state holder is reloaded, so a join is possible
        // again from here.
        engineState.set(STATE_IDLE);
        updateQosStrategy(true);

        debugCodec.release();
        Trace.i("RtcEngineImpl", "leaveChannel done");
        return 0;
    }

    @Override
    public synchronized boolean localAudioStreamMuted() {
        return voiceEngine.isLocalMuted();
    }

    @Override
    public synchronized boolean localVideoStreamMuted() {
        return this.localVideoMuted;
    }

    @Override
    public synchronized int muteLocalAudioStream(boolean muted) {
        if (isAudience()) {
            Trace.i("RtcEngineImpl", "audience unsupported muteLocalAudioStream");
            return -1;
        }

        MonitorEvents.record(MonitorEvents.MUTE_LOCAL_AUDIO);
        NrtcReport.addEvent(new ApiCallEvent(FunctionEventTracker.selfMute, muted));
        voiceEngine.setMute(muted);
        this.localAudioMuted = muted;

        return 0;
    }

    @Override
    public synchronized int muteLocalVideoStream(boolean muted) {
        Trace.i("RtcEngineImpl", "muteLocalVideoStream: " + muted);
        if (isAudience()) {
            Trace.i("RtcEngineImpl", "audience, unsupported muteLocalVideoStream");
            return -1;
        }
        MonitorEvents.record(MonitorEvents.MUTE_LOCAL_VIDEO);

        this.localVideoMuted = muted;

        if (started.get()) {
            if (muted) {
                videoEngine.stopSending();
            } else {
                videoEngine.startSending();
            }
        }

        return 0;
    }

    @Override
    public synchronized int muteRemoteAudioStream(long uid, boolean muted) {
        if (!started.get()) {
            Trace.i("RtcEngineImpl", "muteRemoteAudioStream before call established. channel:" + uid + ", mute:" + muted);
            return -700;
        }

        // -1 addresses all remote users
        if (uid == -1L) {
            MonitorEvents.record(MonitorEvents.MUTE_REMOTE_ALL_AUDIO);
            NrtcReport.addEvent(new ApiCallEvent(FunctionEventTracker.setAllUserAudioMute, muted));
        } else {
            MonitorEvents.record(MonitorEvents.MUTE_REMOTE_AUDIO);
        }

        if (!started.get()) {
            Trace.i("RtcEngineImpl", "muteRemoteAudioStream before call established. channel:" + uid + ", mute:" + muted);
            return -700;
        }

        if (muted) {
            if (!remoteAudioStreamMuted(uid)) {
                stopVoicePlayout(uid);
            }
        } else {
            if (uid == -1L || remoteAudioStreamMuted(uid)) {
                releaseRemoteUser(uid);
            }
        }

        return 0;
    }

    @Override
    public synchronized int muteRemoteVideoStream(long uid, boolean muted) {
        MonitorEvents.record(MonitorEvents.MUTE_REMOTE_VIDEO);

        Trace.i("RtcEngineImpl", "muteRemoteVideoStream: " + uid + "#" + muted);

        if (muted) {
            if (!remoteVideoStreamMuted(uid)) {
                stopVideoReceive2(uid);
            }
        } else {
            if (remoteVideoStreamMuted(uid)) {
                startVideoReceive(uid);
            }
        }
        return 0;
    }

    @Override
    public void onConnected(final ConnectInfo info) {
        // Native callbacks like this one are moved to the UI thread before any engine state is
        // touched.
        ThreadUtils.runOnUiThread(() -> handleConnectInfo(info));
    }

    @Override
    public void onPeerNetTypeChange(int type) {
        Trace.i("RtcEngineImpl", "onPeerNetTypeChange->" + MediaCodeMapper.toExternalNetType(type));
    }

    @Override
    public void onP2PState(int mosScore) {
        Trace.i("RtcEngineImpl", "onP2PState->" + mosScore);
    }

    @Override
    public void onPeerDisconnected() {
        Trace.i("RtcEngineImpl", "onPeerDisconnected");
    }

    @Override
    public void onLogin(LoginResInfo info) {
        ThreadUtils.runOnUiThread(() -> handleLoginInfo(info));
    }

    @Override
    public void onLogoutFinished() {
        ThreadUtils.runOnUiThread(this::handleLogout);
    }

    @Override
    public void onPeopleJoined(long account, PeopleJoinInfo people) {
        ThreadUtils.runOnUiThread(() -> handlePeopleJoin(account, people));
    }

    @Override
    public void onReLogin(LoginResInfo info) {
        ThreadUtils.runOnUiThread(() -> handleLoginResult2(info));
    }

    @Override
    public void onNetQualityChange(long channelId, int chatId, NetStatInfo info) {
        ThreadUtils.runOnUiThread(() -> handleNetStat(channelId, chatId, info));
    }

    @Override
    public void onReceivedAudioSignal(long uid, long seq, long size, long timestamp, long arrivalTime, long volume, long reserved) {
        if (started.get()) {
            if (monitor2 != null) {
                monitor2.getNetworkStats().recordAudioRxRate(uid, size);
            }
            if (StatsCollector.getInstance().trySetSecondFlag(uid, 0) && this.config != null) {
                NrtcReport.addEvent(new RecvFirstPackageEvent(String.valueOf(this.config.channel), String.valueOf(uid), 0));
            }
        }
    }

    @Override
    public void onReceiveVideo(byte[] data, long uid, int frameType, int height, int width, boolean keyFrame) {
        if (started.get()) {
            videoEngine.receiveVideoData(uid, frameType, data, height, keyFrame);
            if (monitor2 != null) {
                monitor2.getNetworkStats().recordVideoRxRate(uid, height);
            }

        }
    }

    @Override
    public void onRemotePublishVideo(long uid, ArrayList remoteSubTypeList) {
        if (SdkEnvironmentLogger.isNullOrEmpty(remoteSubTypeList)) {
            Trace.i("RtcEngineImpl", -300000L, "remote publish video ， but type list is empty  ");
            return;
        }
        int[] typeList = new int[remoteSubTypeList.size()];
        int[] subTypeArray = new int[remoteSubTypeList.size()];
        for (int i = 0; i < remoteSubTypeList.size(); i++) {
            subTypeArray[i] = typeList[i] = (Integer) remoteSubTypeList.get(i);
        }
        updateUserStats(true, uid, true, subTypeArray, false, -1);

        int finalType = -1;
        if (videoEnabled) {
            if (autoSubscribe) {
                finalType = chooseSubscribeType(subTypeArray);
            } else {
                UserSubscribeInfo info = (UserSubscribeInfo) remoteSubscribeInfos.get(uid);
                if (info != null) {
                    finalType = info.getBeSubscribedVideoType();
                }
            }
        } else {
            finalType = -1;
        }

        if (finalType != -1) {
            int rs = subscribeVideo2(uid, finalType);
            Trace.i("RtcEngineImpl", -300000L, "remote publish video ，" +
                    " so subscribe , result : " + rs + " , uid : " + uid + " ,auto :" + autoSubscribe + " ,type : " + finalType);
        }
        if (!multiMode) {
            return;
        }
        postEvent(handler, new RemotePublishVideoEvent(this, eventHandler, uid, typeList));
    }

    @Override
    public void onRemoteSubscribeCallback(ArrayList onRemoteSubScribeMessages) {
        ArrayList<RemoteSubscribeLocalInfo> newSubTypeList = new ArrayList<>(onRemoteSubScribeMessages);
        ArrayList<RemoteSubscribeLocalInfo> unSubTypeList = new ArrayList<>();

        synchronized (remoteRenderers) {
            for (RemoteSubscribeLocalInfo info : remoteRenderers) {
                if (!onRemoteSubScribeMessages.contains(info)) {
                    unSubTypeList.add(info);
                } else {
                    newSubTypeList.remove(info);
                }
            }
            // The remoteRenderers list is replaced wholesale under its lock, so the next callback diffs
            // against exactly this message set.
            remoteRenderers.clear();
            remoteRenderers.addAll(onRemoteSubScribeMessages);
        }

        for (RemoteSubscribeLocalInfo info : newSubTypeList) {
            if (SdkEnvironmentLogger.isInvalidType(info.getVideoType())) {
                Trace.e("RtcEngineImpl", -300000L, "onRemoteSubscribeCallback " +
                        "，newSubTypeList ,type is invalid , " + info);
                continue;
            }
            videoEngine.setCropModeWithEvent(true, info.getVideoType());
        }

        for (RemoteSubscribeLocalInfo info : unSubTypeList) {
            if (SdkEnvironmentLogger.isInvalidType(info.getVideoType())) {
                Trace.e("RtcEngineImpl", -300000L, "onRemoteSubscribeCallback " +
                        "，unSubTypeList ,type is invalid , " + info);
                continue;
            }
            videoEngine.setCropModeWithEvent(false, info.getVideoType());
            if (monitor2 != null) {
                monitor2.reportAudioStateAsync(info.getVideoType());
            }
        }

    }

    @Override
    public void onRemoteUnpublishVideo(long uid) {
        updateUserStats(false, uid, true, null, false, -1);

        int rs = unsubscribeVideo2(uid);
        Trace.i("RtcEngineImpl", -300000L, "remote un publish video ，" +
                " so un subscribe , result = " + rs + " , uid = " + uid);
        if (!multiMode) {
            return;
        }
        postEvent(handler, new RemoteUnpublishVideoEvent(this, eventHandler, uid));
    }

    @Override
    public void onRemoteUnsubscribeCallback() {

        synchronized (remoteRenderers) {
            for (RemoteSubscribeLocalInfo info : remoteRenderers) {
                videoEngine.setCropModeWithEvent(false, info.getVideoType());
            }
            remoteRenderers.clear();
        }
        if (monitor2 != null) {
            monitor2.reportAudioStateAsync(-1);
        }
    }

    @Override
    public void onRequestChangeVideoBitrate(final int width, final int height, final float fps, final int bitrate) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyAudioConfig(width, height, fps, bitrate);
            }
        });
    }

    @Override
    public void onSendAudioSignal(int data, int time) {
        if (started.get()) {
            if (monitor2 != null) {
                monitor2.getNetworkStats().recordAudioSendRate(time);
            }
        }
    }

    @Override
    public void onServerDisconnected(final int code) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyAudioMode(code);
            }
        });
    }

    @Override
    public void onSubscribeAudioResult(int code) {
        // Only a zero code changes audioSubscribed. Failed results leave the previous value.
        if (code == 0) {
            audioSubscribed = true;
        }
        if (!multiMode) {
            return;
        }
        postEvent(handler, new SubscribeAudioResultEvent(this, eventHandler, code));
    }

    @Override
    public void onSubscribeVideoResult(long uid, int type, int code) {
        NrtcReport.addEvent(new ApiCallEvent(FunctionEventTracker.setVideoSub, "1", String.valueOf(type), String.valueOf(uid)));
        if (code == 0) {
            if (!SdkEnvironmentLogger.isInvalidType(type)) {
                StatsCollector.getInstance().putValue(uid, System.currentTimeMillis());
                updateUserStats(true, uid, false, null, true, type);
                videoEngine.configureRemoteChannel(uid, type);
            }
        }
        if (!multiMode) {
            return;
        }
        postEvent(handler, new SubscribeVideoResultEvent(this, eventHandler, uid, type, code));
    }

    @Override
    public void onUnpublishVideoResult(int code) {
        if (!multiMode) {
            return;
        }
        postEvent(handler, new UnpublishVideoResultEvent(this, eventHandler, code));
    }

    @Override
    public void onUnsubscribeAudioResult(int code) {
        if (code == 0) {
            audioSubscribed = false;
        }
        if (!multiMode) {
            return;
        }
        postEvent(handler, new UnsubscribeAudioResultEvent(this, eventHandler, code));
    }

    @Override
    public void onUnsubscribeVideoResult(long uid, int type, int code) {
        NrtcReport.addEvent(new ApiCallEvent(FunctionEventTracker.setVideoSub, "0", String.valueOf(type), String.valueOf(uid)));
        if (code == 0) {
            if (!SdkEnvironmentLogger.isInvalidType(type)) {
                StatsCollector.getInstance().removeValue(uid);
                updateUserStats(false, uid, false, null, true, -1);
            }
        }

        if (!multiMode) {
            return;
        }
        postEvent(handler, new UnsubscribeVideoResultEvent(this, eventHandler, uid, type, code));
    }

    @Override
    public void onVideoDropFrame(final int drop, final int rs, final int level) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                forwardVideoDropFrame(drop, rs, level);
            }
        });
    }

    @Override
    public synchronized int pauseAudioMixing() {

        if (voiceEngine == null) {
            Trace.e("RtcEngineImpl", "pause audio mixing error, voe is null!");
            return -1;
        }
        Trace.i("RtcEngineImpl", "pause audio mixing");
        voiceEngine.pauseAudio();
        return 0;
    }

    @Override
    public synchronized int playAudioEffect(int id, int loopback, boolean sendEnabled, float volume) {
        if (this.isAudience()) {
            Trace.i("RtcEngineImpl", "audience unsupported playAudioEffect");
            return -501;
        }
        MonitorEvents.record(MonitorEvents.PLAY_AUDIO_EFFECT);

        if (volume < 0) {
            volume = 0f;
        }
        if (volume > 1) {
            volume = 1f;
        }
        Trace.i("RtcEngineImpl", "play audio effect  , " +
                "id = " + id + " , loopback = " + loopback + " , " +
                "send = " + sendEnabled + " , volume = " + volume);
        return voiceEngine.playAudioEffect(id, loopback, sendEnabled, volume);
    }

    @Override
    public void preloadAudioEffect(int id, String path) {
        if (this.isAudience()) {
            Trace.i("RtcEngineImpl", "audience unsupported preloadAudioEffect");
            return;
        }
        audioEffectLoader.preload(id, path);
    }

    @Override
    public synchronized int publishVideo() {
        if (engineState.get() != STATE_RUNNING) {
            Trace.e("RtcEngineImpl", -300000L, "publish video but not running ， status = "
                    + engineState.get());
            return -1;
        }
        int rs = checkPublishState();
        if (rs == 0) {
            rs = publishVideo2();
        }
        Trace.i("RtcEngineImpl", -300000L, "publish video  ， result = " + rs);
        return rs;
    }

    @Override
    public int pushExternalAudioData(byte[] buff, int length, int sampleRate, int channelCount, int numberOfBits, boolean isLast) {
        Checker.checkNotNull(buff, "audio data is null");
        Checker.checkArgument((length << 1) <= buff.length, "audio data samples " +
                "illegality");
        if (!started.get()) {
            return -1;
        }
        MonitorEvents.record(MonitorEvents.PUSH_EXTERNAL_AUDIO_DATA);
        if (voiceEngine == null) {
            return -2;
        }
        return voiceEngine.sendAudioFrame(buff, length, sampleRate, channelCount, numberOfBits, isLast);
    }

    @Override
    public synchronized int pushExternalAudioMixingStream(byte[] buff, int length, int sampleRate, int channelCount) {
        if (voiceEngine == null) {
            Trace.e("RtcEngineImpl", "push external audio mixing stream error, voe is null!");
            return -1;
        }
        return voiceEngine.sendRawAudio(buff, length, sampleRate, channelCount);
    }

    @Override
    public synchronized void rate(int rate, String suggest) {
        if (this.config == null) {
            return;
        }
        NrtcReport.addEvent(new FileRateEvent(logDir, this.config.channel, rate, suggest));
    }

    @Override
    public synchronized boolean registerPlayAudioCallBack(IPlayAudioCallBack iPlayAudioCallBack) {
        if (voiceEngine == null) {
            Trace.w("RtcEngineImpl", "register play audio call back , " +
                    "but voe is null ,  callback :" + iPlayAudioCallBack);
            return iPlayAudioCallBack == null;
        }
        Trace.i("RtcEngineImpl", "register play audio call back , callback : " + iPlayAudioCallBack);
        MonitorEvents.record(MonitorEvents.REGISTER_PLAY_AUDIO_CALLBACK);
        return voiceEngine.setPlayCallback(iPlayAudioCallBack);
    }

    @Override
    public synchronized boolean registerRemoteAudioCallBack(long uid, IRemoteAudioCallBack remoteAudioCallBack) {
        if (voiceEngine == null) {
            Trace.w("RtcEngineImpl", "register remote audio call back , but voe" +
                    " is null , uid : " + uid + ", callback :" + remoteAudioCallBack);
            return remoteAudioCallBack == null;
        }
        if (!remoteUsers.containsKey(uid)) {
            Trace.w("RtcEngineImpl", "register remote audio call back , but " +
                    "not find user , uid : " + uid + ", callback :" + remoteAudioCallBack);
            return remoteAudioCallBack == null;
        }
        Trace.i("RtcEngineImpl","register remote audio call back , " +
                "uid : " + uid + ", callback :" + remoteAudioCallBack);
        MonitorEvents.record(MonitorEvents.REGISTER_REMOTE_AUDIO_CALLBACK);
        return voiceEngine.setRemoteCallback(uid, remoteAudioCallBack);
    }

    @Override
    public synchronized boolean remoteAudioStreamMuted(long uid) {
        if (uid == -1) {
            for (long id : (Set<Long>) remoteUsers.keySet()) {
                if (id != config.userId && voiceEngine.isRemoteAudioActive(id)) return false;
            }
            return true;
        } else {
            return !voiceEngine.isRemoteAudioActive(uid);
        }
    }

    @Override
    public synchronized boolean remoteVideoStreamMuted(long uid) {
        return !videoEngine.isChannelActive(uid);
    }

    @Override
    public synchronized int resumeAudioMixing() {
        if (voiceEngine == null) {
            Trace.e("RtcEngineImpl", "resume audio mixing error, voe is null!");
            return -501;
        }
        Trace.i("RtcEngineImpl", "resume audio mixing");
        voiceEngine.resumeAudio();
        return 0;
    }

    @Override
    public int seekAudioMixing(long offsetMs) {
        MonitorEvents.record(MonitorEvents.SEEK_AUDIO_MIXING);
        return voiceEngine.setAudioMixingPosition(offsetMs);
    }

    @Override
    public synchronized void selectAudioDevice(int device) {
        if (audioDevice != null) {
            audioDevice.selectAudioDevice(device);
        }
    }

    @Override
    public void setAsMainArea(long targetUid, IRtcRoomServerHandler result) {
        if (!liveEnabled) {
            if (result != null) {
                result.onResult(300, "not in live mode");
            }
            Trace.e("RtcEngineImpl", "setAsMainArea not live mode ");
            return;
        }
        if (TextUtils.isEmpty(liveUrl)) {
            if (result != null) {
                result.onResult(301, "not anchor");
            }
            Trace.e("RtcEngineImpl", "setAsMainArea not anchor");
            return;
        }
        MonitorEvents.record(MonitorEvents.SET_AS_MAIN_AREA);
        try {
            RoomServerClient.sendCommand(targetUid, config.channel, config.roomServerToken, config.userId, result);
        } catch (Exception e) {
            if (result != null) {
                result.onResult(400, e.getMessage());
            }
            Trace.e("RtcEngineImpl", e.getMessage());
        }
    }

    @Override
    public int setAudioMixingPlaybackVolume(float volume) {
        MonitorEvents.record(MonitorEvents.SET_AUDIO_MIXING_PLAYBACK_VOLUME);
        volume = ((volume < 0) ? 0 : volume);
        volume = ((volume > 1) ? 1 : volume);
        volume = Math.round(volume * 10.0F) / 10.0F;
        return voiceEngine.setAudioMixingPlaybackVolume(volume);
    }

    @Override
    public int setAudioMixingSendVolume(float volume) {
        MonitorEvents.record(MonitorEvents.SET_AUDIO_MIXING_SEND_VOLUME);
        volume = ((volume < 0) ? 0 : volume);
        volume = ((volume > 1) ? 1 : volume);
        volume = Math.round(volume * 10.0F) / 10.0F;
        return voiceEngine.setAudioMixingSendVolume(volume);
    }

    @Override
    public synchronized int setAutoPublish(boolean autoPublish, boolean autoSubscribe) {
        if (engineState.get() != STATE_IDLE) {
            Trace.e("RtcEngineImpl", -300000L, "setAutoPublish err , must before joinChannel");
            return -1;
        }
        int value = 1;
        if (!autoPublish && autoSubscribe) {
            value = 2;
        } else if (autoPublish && !autoSubscribe) {
            value = 3;
        } else if (!autoPublish) {
            value = 4;
        }
        MonitorEvents.record(MonitorEvents.SET_AUTO_PUBLISH, value);
        stateHolder.setEnabled(autoPublish);
        stateHolder.setMuted(autoSubscribe);
        Trace.i("RtcEngineImpl", -300000L, "setAutoPublish , autoPub = " + autoPublish
                + ", autoSub = " + autoSubscribe);

        return 0;
    }

    @Override
    public int setChannelProfile(int mode) {
        Trace.i("RtcEngineImpl", "setChannelProfile " + mode);
        if (mode != 0 && mode != 1) {
            Trace.e("RtcEngineImpl", "setVideoQualityStrategy error: profile is illegality");
            return -400;
        }
        MonitorEvents.record(MonitorEvents.SET_CHANNEL_PROFILE, mode + 1);
        if (engineState.get() == STATE_RUNNING) {
            Trace.i("RtcEngineImpl", "set channel profile error, rtc is running.");
            return -500;
        }
        callMode = mode;
        EngineConfig2.mediaState = callMode;
        return 0;
    }

    @Override
    public synchronized int setExternalAudioMixingStream(boolean enabled,
                                                         boolean canAddToSendStream, boolean canAddToPlayStream) {
        if (voiceEngine == null) {
            Trace.e("RtcEngineImpl", "set external audio mixing steam error, voe is " +
                    "null!");
            return -1;
        }
        Trace.i("RtcEngineImpl", "set external audio mixing stream, " +
                "enable:" + enabled + ", as source:" + canAddToSendStream + ", as sink:" + canAddToPlayStream);
        return voiceEngine.setVoiceProcessing(enabled && canAddToSendStream,
                enabled && canAddToPlayStream);
    }

    @Override
    public int setExternalAudioSource(boolean enabled) {
        NrtcReport.addEvent(new ApiCallEvent(FunctionEventTracker.customAudio, enabled));
        if (started.get()) {
            return -1;
        }

        if (voiceEngine == null) {
            return -2;
        }

        boolean ok = voiceEngine.setExternalAudioSource(enabled);

        if (ok) {
            return 0;
        } else {
            return -3;
        }

    }

    @Override
    public synchronized int setLocalVideoSimulcastModel(int model) {
        if (engineState.get() != STATE_IDLE) {
            Trace.e("RtcEngineImpl", -300000L, "setLocalVideoSimulcastModel err ," +
                    " must before joinChannel");
            return -1;
        }
        if (isCustomMode(model)) {
            Trace.e("RtcEngineImpl", -300000L, "setLocalVideoSimulcastModel param " +
                    "illegal  , see NRtcConstants.Subscribe , mode = " + model);
            return -1;
        }
        MonitorEvents.record(MonitorEvents.SET_LOCAL_VIDEO_SIMULCAST_MODEL, model != 0 ? 2 : 1);
        stateHolder.setMode(model);
        Trace.i("RtcEngineImpl", -300000L, "setLocalVideoSimulcastModel , mode = "
                + model);
        return 0;
    }

    @Override
    public synchronized int setMicrophoneMute(boolean mute) {
        NrtcReport.addEvent(new ApiCallEvent(FunctionEventTracker.selfMicMute, mute));
        MonitorEvents.record(MonitorEvents.SET_MICROPHONE_MUTE);
        return voiceEngine.setMicrophoneMute(mute);
    }

    @Override
    public synchronized void setNewLoginConfig(RtcConfig newConfig) {
        if (this.config == null || newConfig == null || this.config.channel != newConfig.channel) {
            Trace.e("RtcEngineImpl", "relogin but info err , pre : " + this.config + ", new : " + newConfig);
            return;
        }
        this.config = newConfig;
        this.connectStatus.set(3);
        Trace.d("Connect-Status-Test-Log", "status : "
                + connectStatus.get());
        mediaEngine.setConfig(buildMediaConfig());
    }

    /// ============= 实现 IRtcEngine =============

    @Override
    public synchronized void setParameters(RtcParameters parameters) {
        Checker.checkArgument(parameters != null, "parameters is null");
        Set<String> keys = parameters.keys();
        int size = keys.size();
        // 未设置任何参数直接返回.
        if (size == 0) {
            return;
        }
        // 对需要设置的key进行权限与状态的check
        final String[] finalKeys = new String[keys.size()];
        final Object[] finalValues = new Object[keys.size()];
        Privilege forPrivilege = EnvironmentUtil.isNimOrNrtcPackage(EngineConfig2.appContext) ? Privilege.PROTECTED : Privilege.PUBLIC;
        int index = 0;
        for (String key : keys) {
            if (!RtcParameters.checkPrivilege(key, forPrivilege)) {
                throw new IllegalArgumentException("check parameter [" + key.toUpperCase() + "] privilege failed!");
            }

            if (!RtcParameters.writeSupported(key)) {
                throw new IllegalArgumentException("check parameter [" + key.toUpperCase() + "] access mode failed!");
            }

            if (engineState.get() == STATE_RUNNING && !RtcParameters.runtimeSupported(key)) {
                throw new IllegalArgumentException("parameter [" + key.toUpperCase() + "] unsupported runtime!");
            }
            finalKeys[index] = key;
            finalValues[index] = parameters.getObject(key);
            index++;
        }
        // 循环设置所有参数

        for (index = 0; index < finalKeys.length; index++) {
            setParameter(finalKeys[index], finalValues[index]);
        }
    }

    @Override
    public synchronized int setPlayCapturedAudioVolume(float volume) {
        Trace.i("RtcEngineImpl", "set play capture audio volume:" + volume);
        if (voiceEngine == null) {
            Trace.e("RtcEngineImpl", "set play capture audio volume error, voe is null!");
            return -501;
        }
        MonitorEvents.record(MonitorEvents.SET_PLAY_CAPTURED_VOLUME);
        return voiceEngine.setAudioMixingVolume(Math.max(Math.min(volume, 1.0f), 0.0f));
    }

    @Override
    public synchronized int setPublishFallbackOption(int option) {
        if (engineState.get() == STATE_RUNNING) {
            Trace.e("RtcEngineImpl", -300000L, "set publish fallback option but is running \uff0c status = " + engineState.get());
            return -1;
        }
        Trace.i("RtcEngineImpl", -300000L, "set publish fallback option \uff0c option = " + option);
        mixMode = option;
        return 0;
    }

    @Override
    public synchronized int setRole(int r) {
        Trace.i("RtcEngineImpl", "setRole: " + r);
        if (!multiMode) {
            Trace.i("RtcEngineImpl", "role only supported multi mode");
            return -2;
        }

        MonitorEvents.record(MonitorEvents.SET_ROLE);
        if (r == role) {
            return 0;
        }

        role = r;
        // Role changes only touch media while started; otherwise the role is stored and applied by
        // updateAutoPublishStatus below.
        if (started.get()) {
            if (mediaEngine != null) {
                mediaEngine.setAudience(role == 1);
            }
            if (role == 1) {
                stopAVRecording(0);
                stopAudioRecording();
                stopAudioMixing();
                stopVoiceSend();
                stopVideoPreview();
                stopVideoSend();
            } else {
                // A voice send error event is posted only when voice sending fails to start, and
                // it is dispatched asynchronously through the handler.
                if (!startVoiceSend()) {
                    postEvent(this.handler, new VoiceSendErrorEvent(this, this.eventHandler));
                }
                startVideoPreview();
                startVideoSend();
            }
        }

        updateAutoPublishStatus();
        return 0;
    }

    @Override
    public synchronized int setSpeakerphoneOn(boolean on) {
        int audioRoute = on ? 0 : 2;
        audioDevice.setDefaultAudioDevice(audioRoute);
        selectAudioDevice(on ? 0 : -1);
        MonitorEvents.record(MonitorEvents.SET_SPEAKER);
        NrtcReport.addEvent(new ApiCallEvent(FunctionEventTracker.setSpeaker, on));
        return 0;
    }

    @Override
    public int setVideoQualityStrategy(int strategy) {
        if ((engineState.get() == STATE_RUNNING) && encoderParam != 0) {
            Trace.w("RtcEngineImpl", "can not change strategy , rtc is running and not single stream");
            return -500;
        }
        Trace.i("RtcEngineImpl", "setVideoQualityStrategy :" + strategy);
        MonitorEvents.record(MonitorEvents.SET_VIDEO_QUALITY, strategy);
        if (publishMode == strategy) {
            return 0;
        }
        publishMode = strategy;
        applyEngineSettings();
        return 0;
    }

    @Override
    public synchronized int setupLocalVideoRenderer(IVideoRender render, int render_mode, boolean mirror) {

        Trace.i("RtcEngineImpl", "setupLocalVideoRenderer:" + (render == null ? "null" : Integer.toHexString(render.hashCode())) + ",render mode:" + render_mode + ", mirror:" + mirror);
        if (!videoEnabled) {
            Trace.i("RtcEngineImpl", "setup local video renderer error: video is not enabled!");
            return -1;
        }

        if(render != null && render.isAttachedToSession() && config != null && render.getAttachedSession() != config.userId){
            throw new RuntimeException("the canvas already attached a user, reused need detach.");
        }

        return videoEngine.setupLocalRenderer(render, render_mode, mirror) ? 0 : -1;
    }

    @Override
    public synchronized int setupRemoteVideoRenderer(IVideoRender render, long uid, int render_mode, boolean mirror) {
        Checker.checkArgument(uid != 0, "uid can not be 0.");
        Trace.i("RtcEngineImpl", "setupRemoteVideoRenderer:" + (render == null ? "null" : Integer.toHexString(render.hashCode())) + ", uid:" + uid + ",render mode:" + render_mode + ", mirror:" + mirror);
        if (!videoEnabled) {
            Trace.i("RtcEngineImpl", "setup remote video renderer error: video is not enabled!");
            return -1;
        }

        if(render != null && render.isAttachedToSession() && (render.getAttachedSession() != uid )){
            throw new RuntimeException("the canvas already attached a user, reused need detach.");
        }

        return videoEngine.setupRemoteRenderer(render, uid, render_mode, mirror) ? 0 : -1;
    }

    @Override
    public synchronized int setupVideoCapturer(IVideoCapturer capturer) {
        Trace.i("RtcEngineImpl", "setupVideoCapturer");
        return videoEngine.setupCapturer(capturer);
    }

    @Override
    public synchronized int startAVRecording(long uid) {

        MonitorEvents.record(MonitorEvents.START_AV_RECORDING);
        long uidTmp = uid == config.userId ? 0 : uid;

        UserSubscribeInfo info = null;
        // 指定用户录制时,需要判断是否已订阅音视频
        if (uidTmp != 0) {
            info = ((Map<Long, UserSubscribeInfo>) remoteSubscribeInfos).get(uidTmp);
            if ((info == null || !info.isVideoSubscribed()) && !audioSubscribed) {
                Trace.e("RtcEngineImpl", "try record remote video, but not subscribe video and audio , uid : " + uidTmp);
                return -1;
            }
        }
        if (recorder != null && initLocalRecord() && recorder.startAvRecording(uidTmp)) {
            if (uidTmp != 0) {
                if (info != null) {
                    handleKeyFrameRequest(info.getBeSubscribedVideoType(), uidTmp);
                }
            } else {
                // 本地视频录制,设置外部滤镜
                videoEngine.setFilterEnabled(true);
            }

            if (EngineConfig2.debugFlagL && (uid == 0 || uid == config.userId)) {
                EngineConfig2.debugFlagO = true;
            }
            if (EngineConfig2.debugFlagP && uid != 0 && uid != config.userId) {
                EngineConfig2.debugFlagQ = true;
            }
            return 0;
        }

        return -1;
    }

    @Override
    public synchronized int startAudioMixing(String file, boolean loopBack, boolean replace, int playCount, float mixVolume) {
        if (isAudience()) {
            Trace.i("RtcEngineImpl", "audience unsupported startAudioMixing");
            return -700;
        }
        if (voiceEngine == null) {
            Trace.e("RtcEngineImpl", "start audio mixing error, voe is null!");
            return -501;
        }

        if (StringUtils.isEmpty(file)) {
            Trace.e("RtcEngineImpl", "start audio mixing error, file path is empty!");
            return -400;
        }

        MonitorEvents.record(MonitorEvents.START_AUDIO_MIXING);
        if (mixVolume < 0) {
            mixVolume = 0f;
        }
        mixVolume = mixVolume > 1f ? 1f : mixVolume;
        mixVolume = Math.round(mixVolume * 10f) / 10f;
        Trace.i("RtcEngineImpl", "start audio mixing (path:" + file + ",loop:" + loopBack + ",replace:" + replace + ",cycle:" + playCount + ",volume:" + mixVolume + ")");
        return voiceEngine.startMixing(file, loopBack, replace, playCount, mixVolume);
    }

    @Override
    public synchronized int startAudioRecording() {
        MonitorEvents.record(MonitorEvents.START_AUDIO_RECORDING);
        return recorder != null && initLocalRecord() && recorder.startAudioRecording() ? 0 : -1;
    }

    @Override
    public int startAudioRecording(int type) {
        audioRecordSource = type;
        if (recorder != null)
            recorder.setAudioType2(audioRecordSource);
        return startAudioRecording();
    }

    @Override
    public synchronized int startPlayCapturedAudio() {
        Trace.i("RtcEngineImpl", "start play capture audio");
        if (voiceEngine == null) {
            Trace.e("RtcEngineImpl", "start play capture audio error, voe is null!");
            return -501;
        }
        MonitorEvents.record(MonitorEvents.START_PLAY_CAPTURE);
        NrtcReport.addEvent(new ApiCallEvent(FunctionEventTracker.startEarBack, true));
        return voiceEngine.enableAudioMixing();
    }

    @Override
    public synchronized int startVideoPreview() {
        Trace.i("RtcEngineImpl", "start video preview");
        if (!videoEnabled) {
            Trace.e("RtcEngineImpl", "start video preview error: video is not enable!!");
            return -500;
        }
        if (!videoEngine.isCapturing()) {
            if (!SystemPermissionUtils.checkCameraPermission(EngineConfig2.appContext)) {
                Trace.e("RtcEngineImpl", "no camera permission!");
                return -700;
            }
            if (videoEngine.getHardwareEncoderSupport() <= 0) {
                Trace.e("RtcEngineImpl", "no video capture device");
                return -700;
            }
        }
        MonitorEvents.record(MonitorEvents.START_VIDEO_PREVIEW);
        Resolution config = computeVideoConfig();
        Resolution previewConfig = getPreviewVideoConfig();
        videoEngine.startPreview(config.width, config.height, previewConfig.width, previewConfig.height, frameRate);
        videoEngine.startRendering(0);
        return 0;
    }

    @Override
    public synchronized int stopAVRecording(long uid) {
        boolean ret = recorder != null && recorder.stopAvRecording(uid == config.userId ? 0 : uid);
        if (EngineConfig2.debugFlagL && (uid == 0 || uid == config.userId)) {
            EngineConfig2.debugFlagO = false;
        }
        if (EngineConfig2.debugFlagP && uid != 0 && uid != config.userId) {
            EngineConfig2.debugFlagQ = false;
        }
        if (uid == 0 || uid == config.userId) {
            videoEngine.setFilterEnabled(false);
        }
        return ret ? 0 : -1;
    }

    @Override
    public synchronized int stopAudioMixing() {
        if (isAudience()) {
            Trace.i("RtcEngineImpl", "audience unsupported stopAudioMixing");
            return -700;
        }
        if (voiceEngine != null) {
            Trace.i("RtcEngineImpl", "stop audio mixing");
            return voiceEngine.stopAudioMixing();
        } else {
            Trace.e("RtcEngineImpl", "stop audio mixing error, voe is null!");
            return -501;
        }
    }

    @Override
    public synchronized int stopAudioRecording() {
        return recorder != null && recorder.stopAudioRecording() ? 0 : -1;
    }

    @Override
    public synchronized int stopPlayAudioEffect(int id) {
        if (isAudience()) {
            Trace.i("RtcEngineImpl", "audience unsupported stopPlayAudioEffect");
            return -700;
        }
        Trace.i("RtcEngineImpl", "stop audio effect  , id = " + id);
        return voiceEngine.setAudioMode(id);
    }

    @Override
    public synchronized int stopPlayCapturedAudio() {
        Trace.i("RtcEngineImpl", "stop play capture audio");
        if (voiceEngine == null) {
            Trace.e("RtcEngineImpl", "stop play capture audio error, voe is null!");
            return -501;
        }
        NrtcReport.addEvent(new ApiCallEvent(FunctionEventTracker.startEarBack, false));
        return voiceEngine.getMixingState();
    }

    @Override
    public synchronized int stopVideoPreview() {
        Trace.i("RtcEngineImpl", "stop video preview");
        videoEngine.stopRendering(0);
        videoEngine.stopPreview();
        // Stops local preview rendering on channel 0 and then capture preview.
        return 0;
    }

    @Override
    public synchronized int subscribeActiveAudio() {
        if (engineState.get() != STATE_RUNNING) {
            Trace.e("RtcEngineImpl", -300000L, "subscribe active audio but not running \uff0c status = " + engineState.get());
            return -1;
        }
        MonitorEvents.record(MonitorEvents.SUBSCRIBE_ACTIVE_AUDIO);
        int ret = checkSubscribeAllowed();
        if (ret == 0) {
            ret = subscribeActiveAudio2();
        }
        Trace.i("RtcEngineImpl", -300000L, "subscribe active audio  \uff0c result = " + ret);
        return ret;
    }

    @Override
    public synchronized int subscribeVideo(long uid, int beSubscribedVideoType) {
        if (engineState.get() != STATE_RUNNING) {
            Trace.e("RtcEngineImpl", -300000L, "subscribe video but not running \uff0c status = " + engineState.get() + " , uid = " + uid);
            return -1;
        }

        if(SdkEnvironmentLogger.isActiveState(beSubscribedVideoType)){
            Trace.e("RtcEngineImpl", -300000L, "subscribe video type err , uid = " + uid + ", type = " + beSubscribedVideoType);
            return -1;
        }

        int ret = checkSubscribeAllowed();
        if (ret == 0) {
            UserSubscribeInfo old = ((Map<Long, UserSubscribeInfo>) remoteSubscribeInfos).get(uid);
            int pre = -1;
            if(old != null){
                pre = old.getBeSubscribedVideoType();
            }

            if(pre != -1 && pre != beSubscribedVideoType){
                Trace.e("RtcEngineImpl", -300000L, "subscribe video type err , must un subscribe first, uid = " + uid + ", type = " + beSubscribedVideoType + " , pre = " + pre);
                return -700;
            }


            ret = subscribeVideo2(uid, beSubscribedVideoType);
        }
        Trace.i("RtcEngineImpl", -300000L, "subscribe video , uid = " + uid + ", type = " + beSubscribedVideoType  + ", result = " + ret);
        return ret;
    }

    @Override
    public synchronized int takeSnapshot(long uid) {
        MonitorEvents.record(MonitorEvents.TAKE_SNAPSHOT);
        Trace.i("RtcEngineImpl", "takeSnapshot: " + uid);
        return videoEngine.takeSnapshot(uid) ? 0 : -1;
    }

    @Override
    public synchronized int unpublishVideo() {
        if (engineState.get() != STATE_RUNNING) {
            Trace.e("RtcEngineImpl", -300000L, "un publish video but not running \uff0c status = " + engineState.get());
            return -1;
        }
        int ret = checkPublishState();
        if (ret == 0) {
            ret = unpublishVideo2();
        }
        Trace.i("RtcEngineImpl", -300000L, "un publish video  \uff0c result = " + ret);
        return ret;
    }

    @Override
    public synchronized int unsubscribeActiveAudio() {
        if (engineState.get() != STATE_RUNNING) {
            Trace.e("RtcEngineImpl", -300000L, "un subscribe active audio but not running \uff0c status = " + engineState.get());
            return -1;
        }
        int ret = checkSubscribeAllowed();
        if (ret == 0) {
            ret = unsubscribeActiveAudio2();
        }
        Trace.i("RtcEngineImpl", -300000L, "un subscribe active audio  \uff0c result = " + ret);
        return ret;
    }

    @Override
    public synchronized int unsubscribeVideo(long uid) {
        if (engineState.get() != STATE_RUNNING) {
            Trace.e("RtcEngineImpl", -300000L, "un subscribe video but not running \uff0c status = " + engineState.get() + " , uid = " + uid);
            return -1;
        }
        int ret = checkSubscribeAllowed();
        if (ret == 0) {
            ret = unsubscribeVideo2(uid);
        }
        Trace.i("RtcEngineImpl", -300000L, "un  subscribe video , uid = " + uid + " result = " + ret);
        return ret;
    }

    @Override
    public synchronized int updateSharedEGLContext(EGLContext eglContext) {
        if (videoEngine == null) {
            Trace.e("RtcEngineImpl", "updateSharedEGL14Context error, vie is null");
            return -1;
        }
        if (this.eglContext != null && eglContext != this.eglContext.getEglContext()) {
            Trace.i("RtcEngineImpl", "updateSharedEGL14Context:" + eglContext + " default EglContext: " + this.eglContext.getEglContext());
            this.eglContext.release();
            this.eglContext = null;
        }
        return videoEngine.setSharedEglContext(eglContext) ? 0 : -2;
    }

    @Override
    public synchronized int updateSharedEGLContext(javax.microedition.khronos.egl.EGLContext eglContext) {
        if (videoEngine == null) {
            Trace.e("RtcEngineImpl", "updateSharedEGL10Context error, vie is null");
            return -1;
        }
        if (this.eglContext != null && eglContext != this.eglContext.getEglContext()) {
            Trace.i("RtcEngineImpl", "updateSharedEGL10Context:" + eglContext + " default EglContext: " + this.eglContext.getEglContext());
            this.eglContext.release();
            this.eglContext = null;
        }
        return videoEngine.setSharedEglContext(eglContext) ? 0 : -2;
    }
}

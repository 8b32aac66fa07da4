package com.netease.nrtc.engine.impl;

import android.content.Context;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;

import com.netease.nrtc.NrtcReport;
import com.netease.nrtc.compat.CompatManager;
import com.netease.nrtc.compat.ConfigKeys;
import com.netease.nrtc.debug.INrtcDebugLocalEncodeDecodeVideo;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcLiveCompositingLayout;
import com.netease.nrtc.engine.rawapi.RtcServerAddresses;
import com.netease.nrtc.internal.ChannelState;
import com.netease.nrtc.internal.ConnectInfo;
import com.netease.nrtc.internal.MediaCodeMapper;
import com.netease.nrtc.internal.NEMediaEngine;
import com.netease.nrtc.internal.NEMediaEngineSink;
import com.netease.nrtc.internal.PublishVideoProfile;
import com.netease.nrtc.monitor.ElapsedTimer;
import com.netease.nrtc.monitor.MonitorEvents;
import com.netease.nrtc.monitor.RtcStatsMonitor;
import com.netease.nrtc.rec.Recorder;
import com.netease.nrtc.report.StatsCollector;
import com.netease.nrtc.report.appinfo.AppInfoEvent;
import com.netease.nrtc.report.hwfeedback.HwFeedbackEvent;
import com.netease.nrtc.netdetect.NetDetectEvent;
import com.netease.nrtc.sdk.common.EglContextWrapper;
import com.netease.nrtc.utility.EnvironmentUtil;
import com.netease.nrtc.utility.NetworkMonitor;
import com.netease.nrtc.utility.SdkEnvironmentLogger;
import com.netease.nrtc.utility.SimulcastLevelUtil;
import com.netease.nrtc.utility.audio.AudioSceneManager;
import com.netease.nrtc.utility.log.TraceLogger;
import com.netease.nrtc.utility.network.NetworkChangeObserver;
import com.netease.nrtc.utility.network.NetworkUtil;
import com.netease.nrtc.video.EncodeStatsUpdater;
import com.netease.nrtc.video.engine.AspectRatioUtil;
import com.netease.nrtc.video.engine.Resolution;
import com.netease.nrtc.video.engine.ResolutionTable;
import com.netease.nrtc.video.engine.VideoCodecSelector;
import com.netease.nrtc.video.engine.VideoEngine;
import com.netease.nrtc.video.engine.VideoListener;
import com.netease.nrtc.voice.AudioEngine;
import com.netease.nrtc.voice.AudioEventListener;
import com.netease.nrtc.voice.audio.VoiceSettings;
import com.netease.nrtc.voice.encoder.AudioConfig;
import com.netease.nrtc.voice.device.manager.AudioDeviceManager;
import com.netease.nrtc.voice.effect.AudioEffectLoader;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Checker;
import com.netease.yunxin.base.utils.Compatibility;
import com.netease.yunxin.base.utils.StringUtils;
import com.netease.yunxin.base.utils.SystemPermissionUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RtcEngineImpl
        extends IRtcEngine
        implements NativeFrameBridge, NEMediaEngineSink, Recorder.RecordListener, Recorder.RecordController,
        AudioSceneManager.Listener, NetworkChangeObserver.NetworkListener, VideoListener, AudioEventListener,
        AudioDeviceManager.AudioDeviceListener {

    private static volatile int audioDeviceType;
    int role;
    private int videoQuality;
    private int previewQuality;
    boolean multiMode;
    private boolean autoRotate;
    private int orientation;
    private boolean mirrorEnabled;
    private int rotationFixedOffset;
    boolean debugEnabled;
    String anchorId;
    private int frameRate;
    private RtcLiveCompositingLayout liveCompositingLayout;
    private boolean audioHighQuality;
    private boolean localVideoMuted;
    private boolean localAudioMuted;
    private boolean serverLiveRecord;
    private int audioJitterType;
    private int fixedCropRatio;
    private int lastVideoWidth;
    private int videoEncoderMode;
    private int audioRecordSource;
    private int captureOrientation;
    private String liveUrl;
    private boolean serverAudioRecord;
    private boolean serverVideoRecord;
    private boolean serverRecordSpeaker;
    private AudioEffectLoader audioEffectLoader;
    volatile boolean mediaEngineActive;
    volatile boolean released;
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
    private VideoQualityLimiter bitrateCalculator = new VideoQualityLimiter();
    private AtomicInteger engineState = new AtomicInteger(1);
    private AtomicInteger connectStatus = new AtomicInteger(0);
    AtomicBoolean started = new AtomicBoolean(false);
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private AtomicBoolean destroyed = new AtomicBoolean(false);
    private AtomicInteger reconnectCount = new AtomicInteger(0);
    private AtomicBoolean loginInProgress = new AtomicBoolean(false);
    private int connectionType = -1;
    private boolean videoEnabled = false;
    boolean liveEnabled = false;
    private String channelLabel = "";
    private String sessionId = "";
    private volatile int callMode = 0;
    private AtomicInteger activeChannelId = new AtomicInteger(-1);
    int publishMode = 2;
    private int bandwidthMode = 1;
    private volatile SparseArray statisticsStores = new SparseArray<>(3);
    int liveMode = 2;
    int maxRemoteStreams = 3;
    private int codecLevel = 3;
    int arqMode = 2;
    int defaultSubscribeType = 1;
    private boolean musicQosRollback = false;
    int subscribeLevel = 1;
    private LongSparseArray pendingPeopleJoins = new LongSparseArray<>();
    Map remoteSubscribeInfos = new ConcurrentHashMap<>(6);
    final List remoteRenderers = new ArrayList<>(3);
    private ChannelState channelState = new ChannelState();
    private boolean autoPublishVideo = true;
    private boolean autoSubscribe = true;
    private int encoderParam = 1;
    private int networkQuality = 0;
    private int audioScene = 1;
    private int videoScene = 1;
    private int videoAdaptMode = 2;
    private boolean lowEnergyEnabled = false;
    private final RtcStatsMonitor.StatsSource statsSource = new EngineStatsSource(this);
    //消息队列
    Handler handler;
    IRtcEventHandler eventHandler;
    private String logDir;
    Map remoteUsers;
    private Map lowEnergyPeers;
    private AudioDeviceManager audioDevice;
    private NetworkMonitor monitor;
    private final RtcStatsMonitor monitor2;
    private EncodeStatsUpdater videoCapture;
    private TraceLogger timeoutWatcher;
    private INrtcDebugLocalEncodeDecodeVideo debugCodec;
    private final ElapsedTimer callMonitor;

    public RtcEngineImpl(Context context, String appKey, String logDir, boolean debug, int i, RtcServerAddresses rtcServerAddresses, IRtcEventHandler handler) {
        // The SDK refuses to run below API level 16; the check comes before any argument checks so
        // an old platform fails first.
        if (!Compatibility.runningOnJellyBeanOrHigher()) {
            throw new RuntimeException("Require sdk level 16 or higher!");
        } else {
            Checker.checkArgument(context != null, "Context is null!");
            Checker.checkArgument(handler != null, "Handler is null!");
            Checker.checkArgument(StringUtils.isNotEmpty(logDir), "Log dir is empty!");
            Checker.checkArgument(StringUtils.isNotEmpty(appKey), "App key is empty!");
            // State is reset before initEngine so the engine starts from defaults rather than
            // values left by an earlier instance.
            this.resetState();
            this.initEngine(context, appKey, debug, i);
            // All callbacks posted through this handler run on the main thread, whatever thread
            // raised the event.
            this.handler = new Handler(Looper.getMainLooper());
            this.eventHandler = handler;
            this.logDir = logDir;
            this.initTrace();
            EnvironmentUtil.logMissingPermissions(EngineConfig.appContext);
            EnvironmentUtil.checkBatteryWhitelist(EngineConfig.appContext);
            SdkEnvironmentLogger.logEnvironment();
            this.resetState2();
            this.started.set(false);
            this.remoteUsers = new ConcurrentHashMap<>();
            this.lowEnergyPeers = new ConcurrentHashMap<>();
            // Built-in service addresses; each is replaced only when the matching entry in
            // rtcServerAddresses passes the HTTP URL check, so a malformed override keeps the
            // default.
            String url = "https://lbs.example/cc/nrtc/v2";
            String statisticsUrl = "http://statistic.example/statistic/realtime/sdkinfo";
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

            // CompatManager must be initialized with the final compat URL before the release
            // config is applied and before the engines are created, since later setup reads its
            // keys.
            CompatManager.init(EngineConfig.appContext, url);
            CompatManager.applyReleaseConfig(false, EngineConfig.mediaState);
            VideoCodecSelector.init();
            this.initEngines();
            NetworkChangeObserver.getInstance().register(this);
            this.updateLocks(true);
            this.audioDevice = AudioDeviceManager.getInstance(EngineConfig.appContext);
            this.monitor = new EngineNetworkMonitor(this, context, this.handler);
            // When EngineConfig.isRunning is set no stats monitor is made and video statistics go
            // through EncodeStatsUpdater instead; monitor2 is then null, which handleLogout checks
            // for.
            if (!EngineConfig.isRunning) {
                this.monitor2 = new RtcStatsMonitor(appKey, statisticsUrl, this.statsSource);
            } else {
                this.monitor2 = null;
                this.videoCapture = new EncodeStatsUpdater(set -> onVideoStatistics(set));
            }

            this.timeoutWatcher = TraceLogger.create(this.logDir);
            this.acquireWifiLock();
            this.initAudioEffect();
            this.debugCodec = INrtcDebugLocalEncodeDecodeVideo.create();
            this.callMonitor = new ElapsedTimer();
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

        abstract void dispatch(IRtcEventHandler iRtcEventHandler);

        @Override
        public void run() {
            if (this.handler != null) {
                this.dispatch(this.handler);
            }
        }
    }

    private int getScreenLevel() {
        WindowManager wm = (WindowManager) EngineConfig.appContext.getSystemService("window");
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            if (Compatibility.runningOnJellyBeanMR1OrHigher()) {
                display.getRealSize(size);
            } else {
                display.getSize(size);
            }
            // getRealSize includes system decorations on API 17 and later; older levels fall back
            // to the usable size.
            int width = size.x;
            int height = size.y;
            Trace.i("RtcEngineImpl", "Display id " + display.getDisplayId() + ":" + width + "x" + height);
            return AspectRatioUtil.findClosestPreset(width, height);
        }
        // -1 is returned when no window service is available.
        return -1;
    }

    private void stopAllVoicePlayout() {
        Trace.i("RtcEngineImpl", "stopAllVoicePlayout");
        if (this.voiceEngine != null) {
            this.voiceEngine.stopAllPlayout();
        }

    }

    private boolean startVoiceSend() {
        Trace.i("RtcEngineImpl", "startVoiceSend");
        AudioSceneManager.getInstance().update(this.audioHighQuality, this.isVoiceSendMode());
        int duration = 0;
        if (this.isLocalAudioReady() && CompatManager.getBoolean(ConfigKeys.HD_AUDIO_60MS, false)) {
            duration = 60;
        }

        // Device type 44 forces an 80 ms frame duration, overriding the 60 ms HD setting chosen
        // above.
        if (audioDeviceType == 44) {
            duration = 80;
        }

        AudioConfig codec = VoiceSettings.createCodec(this.audioCodec, duration, AudioSceneManager.getInstance().getAudioParams().sampleRate, this.audioHighQuality, this.isVoiceSendMode(), true, true);
        // The codec is applied to the voice engine and mirrored to the media engine before capture
        // starts, so capture begins with matching codec, bitrate and frame duration.
        this.voiceEngine.applyConfig(codec);
        this.voiceEngine.setMute(this.localAudioMuted);
        this.mediaEngine.setAudioCodec(codec.codec);
        this.mediaEngine.setAudioBitrate(codec.bitrate);
        this.mediaEngine.setAudioFrameDuration(codec.frameDuration);
        // Channel 2 is used only in voice send mode (high quality audio with call mode 1);
        // otherwise channel 1.
        this.activeChannelId.set(this.isVoiceSendMode() ? 2 : 1);
        boolean ret = this.voiceEngine.startCapture(this.activeChannelId.get(), codec);
        return Checker.traceFuncState(ret, "RtcEngineImpl", "voe#startSend");
    }

    private boolean isVoiceSendMode() {
        return this.audioHighQuality && this.callMode == 1;
    }

    private void stopVoiceSend() {
        Checker.traceFuncState(this.voiceEngine.stop(), "RtcEngineImpl", "voe#stopSend");
    }

    private void startVideoSend() {
        Trace.i("RtcEngineImpl", "startVideoSend");
        if (!this.videoEnabled) {
            Trace.e("RtcEngineImpl", "video unsupported！");
        } else {
            // Sending starts only once the local user has an entry in remoteUsers; without it
            // nothing is configured or sent.
            VideoFrameInfo frameInfo = (VideoFrameInfo) this.remoteUsers.get(this.config.userId);
            if (frameInfo != null) {
                int ver = mapResolutionLevel(frameInfo.videoLevel);
                Trace.i("RtcEngineImpl", "local video protocol ver -> " + ver);
                this.videoEngine.setProtocolVersion(this.config.userId, ver);
                this.videoEngine.setFixedCropRatio(this.fixedCropRatio);
                this.videoEngine.setVideoCodecInfo(this.config.userId, this.callMode2, this.audioDisabled, this.isVideoSupportedMode());
                this.setVideoSize();
                // A muted local video still gets its profile set, but sending is stopped rather
                // than started.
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

    private int updateAutoPublishStatus() {
        // Only state 3 allows publish changes; any other state returns -1 and touches nothing.
        if (this.engineState.get() != 3) {
            return -1;
        }
        // -1001 marks that no publish or unpublish call was made.
        int pubUnPubResult = -1001;

        StringBuilder rst = new StringBuilder();

        // Audience members and sessions with video disabled unpublish; video disabled also drops
        // every video subscription.
        if (this.isAudience() || !this.videoEnabled) {
            if (this.autoPublishVideo || this.mediaEngineActive) {
                pubUnPubResult = this.unpublishVideo();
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
            // Video is published only if auto publish is on and it is not already published, so a
            // repeated call does not publish twice.
            if (this.autoPublishVideo && !this.mediaEngineActive) {
                pubUnPubResult = this.publishVideo2();
            }
            if (this.autoSubscribe) {
                Collection<UserSubscribeInfo> subscribeInfos = this.remoteSubscribeInfos.values();
                rst.append(" sub: [");

                for (UserSubscribeInfo subscribeInfo : subscribeInfos) {
                    int type = this.chooseSubscribeType(subscribeInfo.getSubscribedStreams());
                    // Users offering no stream type are skipped.
                    if (type != -1) {
                        int result = this.subscribeVideo(subscribeInfo.getUid(), type);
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
                "update auto publish status , video = " + this.videoEnabled + " , audience = " + this.isAudience() + " , set pub video = " + this.mediaEngineActive + " , auto pub = " + this.autoPublishVideo + " , pubUnPubResult = " + pubUnPubResult + rst);
        return pubUnPubResult;
    }

    private boolean switchToVideoMode() {
        Trace.i("RtcEngineImpl", "switchToVideoMode");
        this.audioDevice.setAudioMode(0);
        this.audioDevice.setProximityEnabled(false);
        if (!this.isAudience()) {
            this.startVideoSend();
        }

        this.startVideoReceive(-1L);
        this.mediaEngine.setVideoEnabled(this.videoEnabled);
        this.checkMonitorState();
        return true;
    }

    private boolean switchToAudioMode() {
        Trace.i("RtcEngineImpl", "switchToAudioMode");
        this.audioDevice.setProximityEnabled(this.audioCallProximity);
        this.stopVideoSend();
        this.stopVideoPreview();
        this.stopVideoReceive(-1L);
        this.mediaEngine.setVideoEnabled(this.videoEnabled);
        this.checkMonitorState();
        return true;
    }

    private void checkMonitorState() {
        if (!this.isCallActive()) {
            MonitorEvents.trigger(MonitorEvents.MODE_CHANGED);
        }

    }

    private boolean initLocalRecord() {
        // Once recording is ready later calls return at once without creating a new directory.
        if (this.localRecordReady) {
            return true;
        } else {
            String recordPath = null;
            File externalFilesDir;
            if (SystemPermissionUtils.checkWriteExternalStoragePermission(EngineConfig.appContext)) {
                // External storage may be unavailable even with the permission, so a null
                // directory fails here.
                if (EngineConfig.appContext.getExternalFilesDir("record") == null) {
                    Trace.e("RtcEngineImpl", "init local record error: can not find dir!");
                    return false;
                }

                externalFilesDir = EngineConfig.appContext.getExternalFilesDir("record");
                if (externalFilesDir != null) {
                    recordPath = externalFilesDir.getAbsolutePath();
                }

                if (StringUtils.isEmpty(recordPath)) {
                    return false;
                }

                // Each recording gets a directory named by the local time to the second; an
                // existing entry of that name is deleted first, and failure to create the
                // directory aborts.
                recordPath = recordPath + "/" + (new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())).format(new Date());
                externalFilesDir = new File(recordPath);
                if (externalFilesDir.exists()) {
                    externalFilesDir.delete();
                }

                if (!externalFilesDir.mkdirs()) {
                    return false;
                }

                this.recorder.setAudioSource(this.audioRecordSource);
                this.localRecordReady = this.recorder.init(this, this, externalFilesDir.getAbsolutePath());
                return this.localRecordReady;
            } else {
                Trace.e("RtcEngineImpl", "init local record error: no permission!");
                return false;
            }
        }
    }

    private void updateVideoProfile() {
        if (this.isLocalAudioReady()) {
            Resolution capture = this.videoEngine.getCaptureFormat();
            Resolution preview = this.videoEngine.getPreviewFormat();
            // With more than one entry in remoteUsers the frame rate is capped at 15; if capture
            // is already at 15 or less the profile is left unchanged.
            if (this.remoteUsers.size() > 1) {
                if (capture.frameRate > 15) {
                    this.videoEngine.setVideoProfile(capture.width, capture.height, preview.width, preview.height, 15);
                }
            } else {
                this.videoEngine.setVideoProfile(capture.width, capture.height, preview.width, preview.height, this.frameRate);
            }

        }
    }

    private void reportDeviceInfo() {
        NetDetectEvent.startDetect(EngineConfig.appContext, this.config, this.logDir, this.buildMediaConfig());
    }

    private void updateEngineConfig() {
        this.applyEngineSettings();
        this.applyLatencySettings();
    }

    private void applyEngineSettings() {
        if (this.mediaEngine != null) {
            this.mediaEngine.updateConfig(this.publishMode, this.bandwidthMode, NetworkUtil.getNetworkType(EngineConfig.appContext), this.callMode, this.audioHighQuality, this.defaultSubscribeType, this.maxRemoteStreams, this.codecLevel, this.musicQosRollback, this.arqMode, this.frameRate);
        }
    }

    private void applyLatencySettings() {
        int latency = -1;
        // Latency stays -1 unless a positive video width was recorded; for example 1920 gives 1920
        // / 1000 = 1.
        if (this.lastVideoWidth > 0) {
            latency = this.lastVideoWidth / 1000;
        }
        this.mediaEngine.setLatency(latency, -1);
    }

    private void onLoginPublish() {
        if (this.engineState.get() != 3) {
            Trace.e("RtcEngineImpl", "after login try publish , but status is :" + this.engineState.get());
        } else {
            // Audio is disabled before publishing so publish and subscribe results below start
            // from a known audio state.
            this.setAudioEnabled(false);
            int pubUnPubResult = -1001;
            if (!this.isAudience() && this.videoEnabled && (this.autoPublishVideo || this.mediaEngineActive)) {
                pubUnPubResult = this.publishVideo2();
            }

            int subResult = -1001;
            // Audio is subscribed when auto subscribe is on or the released flag is set.
            if (this.autoSubscribe || this.released) {
                subResult = this.subscribeAllAudio();
            }

            Trace.i("RtcEngineImpl", -300000L, "after login , pub result = " + pubUnPubResult + ", sub audio = " + subResult + ", auto pub = " + this.autoPublishVideo + ", auto sub = " + this.autoSubscribe + ", pre pub = " + this.mediaEngineActive + ", pre sub = " + this.released);
        }
    }

    private void reportClientInfo() {
        if (this.config == null) {
            return;
        }

        HwFeedbackEvent feedbackEvent = new HwFeedbackEvent(this.config.channel,
                StatsCollector.getInstance().getLongCounters(),
                StatsCollector.getInstance().getIntCounters());
        NrtcReport.addEvent(feedbackEvent);
    }

    private void simulateConnect() {
        // Builds a connect info where both sides report this device's own protocol version and
        // default codec levels, then feeds it to onConnected as if a peer had connected.
        ConnectInfo info = new ConnectInfo();
        info.setAudioParameter(VoiceSettings.getCodecIndex(this.multiMode));
        info.setVideoParameter(VideoCodecSelector.getDefaultLevel(this.multiMode));
        info.setVideoResolution(VideoCodecSelector.getMaxLevel(this.multiMode));
        info.setMyProtocolVersion(NEMediaEngine.getProtocolVersion());
        info.setOtherProtocolVersion(NEMediaEngine.getProtocolVersion());
        info.setOtherScreenResolution(0);
        info.setOtherNetType(MediaCodeMapper.toInternalNetType(10));
        this.onConnected(info);
    }

    private void handleLogout() {
        Trace.i("RtcEngineImpl", "onLogoutFinished");
        NEMediaEngine.loggedOut = true;
        NEMediaEngine.logoutTime = SystemClock.elapsedRealtime();
        if (this.mediaEngine != null) {
            this.mediaEngine.setRunning(false);
        }

        if (this.monitor2 != null) {
            this.monitor2.markSessionStarted();
        } else {
            postEvent(this.handler, new LeaveChannelEvent(this, this.eventHandler));
        }

        // Connect status returns to 0, the same value it holds right after construction.
        this.connectStatus.set(0);
        Trace.d("Connect-Status-Test-Log", "status : " + this.connectStatus.get());
    }

    private long findRemoteUserId() {
        // Returns the first key of remoteUsers that is not the local user id, or 0 when there is
        // none; map order decides which one.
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

    private void retryPublishVideo() {
        if (this.engineState.get() != 3) {
            return;
        }

        if (!this.isAudience() && this.videoEnabled) {
            // When neither auto publish nor an earlier publish applies, only the local video size
            // is refreshed and nothing is published.
            if (!this.autoPublishVideo && !this.mediaEngineActive) {
                this.setVideoSize();
                Trace.i("RtcEngineImpl", -300000L, "try re publish video  , but not publish before");
                return;
            }

            int deliver = this.publishVideo2();
            Trace.i("RtcEngineImpl", -300000L, "try re publish video  , result = " + deliver);
        }

    }

    private int publishVideo2() {
        String message;
        if (this.engineState.get() == 3) {
            Resolution resolution = this.computeVideoConfig();
            // The low stream level is set from the main resolution before the profile list is
            // built, because lowStreamResolution below depends on it.
            SimulcastLevelUtil.setLowStreamLevel(this.mediaEngine.getSimulcastLevel(ResolutionTable.closestPreset(resolution.width, resolution.height)));
            List<PublishVideoProfile> profiles = new ArrayList<>();
            profiles.add(new PublishVideoProfile(0, resolution.width, resolution.height, this.frameRate));
            // Encoder param 1 adds a second, lower profile of type 2 next to the main type 0
            // profile.
            if (this.encoderParam == 1) {
                resolution = SimulcastLevelUtil.lowStreamResolution(resolution);
                profiles.add(new PublishVideoProfile(2, resolution.width, resolution.height, this.frameRate));
            }

            int result = this.mediaEngine.publishVideo(profiles);
            // A non-zero result from the media engine is returned as is and leaves
            // mediaEngineActive unchanged.
            if (result != 0) {
                return result;
            }
            if (this.videoEngine != null) {
                this.setVideoSize();
                // mediaEngineActive is set only after a successful publish with a video engine
                // present.
                this.mediaEngineActive = true;
                return result;
            }

            message = "publish video inner err  , vie2 is null";
        } else {
            message = "publish video inner err  , status = " + this.engineState.get();
        }

        Trace.w("RtcEngineImpl", -300000L, message);
        return -1;
    }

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
            // Type 0 wins at once; otherwise the smallest value seen is returned, for example {3,
            // 1, 2} gives 1.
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

    private void applyVideoConfig(int width, int height, float rotation, int mirrorType) {
        if (this.engineState.get() != 3) {
            Trace.i("RtcEngineImpl", "status not running");
            return;
        }

        // A negative width skips the stored statistics update but the capture size below is still
        // applied.
        if (width >= 0) {
            this.getStatisticsStore(mirrorType).width = width;
            this.getStatisticsStore(mirrorType).height = height;
        }

        if (this.videoEngine.isCapturing()) {
            // Width is passed multiplied by 1000, for example 640 becomes 640000, together with
            // the plain height.
            this.videoEngine.setCaptureSizeWithRatio(width * 1000, height, rotation, mirrorType);
        }

    }

    private void configureVoice(int type, int key, int value) {
        if (this.mediaEngine != null) {
            this.mediaEngine.setParameter(type, key, value);
        }
    }

    private void handleKeyFrameRequest(int mediaType, long uid) {
        if (this.engineState.get() == 3) {
            if (this.mediaEngine != null) {
                // The key frame goes to the media engine only when the debug codec does not handle
                // the request itself.
                if (!this.debugCodec.requestRemoteKeyFrame(mediaType)) {
                    this.mediaEngine.requestKeyFrame(uid, mediaType);
                }
            }
        }
    }

}

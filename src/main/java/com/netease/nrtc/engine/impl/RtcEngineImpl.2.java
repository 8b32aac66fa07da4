package com.netease.nrtc.engine.impl;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.LongSparseArray;
import android.util.Pair;

import com.netease.nrtc.NrtcReport;
import com.netease.nrtc.compat.CompatManager;
import com.netease.nrtc.compat.ConfigKeys;
import com.netease.nrtc.debug.INrtcDebugLocalEncodeDecodeVideo;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcAudioCodec;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.internal.ConnectInfo;
import com.netease.nrtc.internal.LoginResInfo;
import com.netease.nrtc.internal.MediaCodeMapper;
import com.netease.nrtc.internal.NEMediaEngine;
import com.netease.nrtc.internal.NEMediaEngineSink;
import com.netease.nrtc.internal.PeopleJoinInfo;
import com.netease.nrtc.monitor.ElapsedTimer;
import com.netease.nrtc.monitor.MonitorEvents;
import com.netease.nrtc.monitor.RtcStatsMonitor;
import com.netease.nrtc.profile.ProfileManager;
import com.netease.nrtc.rec.Recorder;
import com.netease.nrtc.report.reason.ReasonEvent;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.stats.NetStatInfo;
import com.netease.nrtc.utility.EnvironmentUtil;
import com.netease.nrtc.utility.NetworkMonitor;
import com.netease.nrtc.utility.RtcConfigChecker;
import com.netease.nrtc.utility.logging.TraceLogger;
import com.netease.nrtc.utility.network.ChannelListener;
import com.netease.nrtc.utility.status.StatusMonitor;
import com.netease.nrtc.video.EncodeStatsUpdater;
import com.netease.nrtc.video.engine.VideoEngine;
import com.netease.nrtc.video.engine.VideoListener;
import com.netease.nrtc.voice.AudioEngine;
import com.netease.nrtc.voice.AudioEventListener;
import com.netease.nrtc.voice.audio.VoiceSettings;
import com.netease.nrtc.voice.device.manager.AudioDeviceManager;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.StringUtils;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RtcEngineImpl extends IRtcEngine implements NativeFrameBridge, NEMediaEngineSink,
        Recorder.RecordListener, Recorder.RecordController, ChannelListener.StateListener, StatusMonitor.Listener,
        VideoListener, AudioEventListener, AudioDeviceManager.AudioDeviceListener {

    private static final int STATUS_INIT = 1;
    private static final int STATUS_STARTED = 3;

    private static final int STATUS_CONN_INIT = 0;
    private static final int STATUS_CONN_MEDIA_SUC = 2;
    private static final int STATUS_CONN_FAILED = 4;

    private static final String TAG = "RtcEngineImpl";

    private static volatile int negotiatedProtocolVersion;

    int loginCode;
    boolean multiMode;
    private boolean audioHighQuality;
    private int audioSpecialCodec;
    private boolean audioCallProximity;
    private boolean audioEnabled;

    RtcConfig config;
    NEMediaEngine mediaEngine;
    AudioEngine voiceEngine;
    VideoEngine videoEngine;

    private int defaultVideoCodec;
    private int callMode2;
    private int audioCodec;
    private int reconnectCount2;

    private VideoQualityLimiter bitrateCalculator = new VideoQualityLimiter();

    private AtomicInteger engineState = new AtomicInteger(STATUS_INIT);
    private AtomicInteger connectStatus = new AtomicInteger(STATUS_CONN_INIT);

    //internal state
    AtomicBoolean started = new AtomicBoolean(false);

    private AtomicBoolean loginInProgress = new AtomicBoolean(false);
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private AtomicInteger reconnectCount = new AtomicInteger(0);
    private AtomicBoolean destroyed = new AtomicBoolean(false);

    private boolean videoEnabled = false;
    private String channelLabel = "";
    private volatile int callMode = 0;
    private int bandwidthMode = 1;

    int audioJitterType = 2;
    int maxRemoteStreams = 3;
    private int codecLevel = 3;
    int arqMode = 2;
    int defaultSubscribeType = 1;
    private boolean musicQosRollback = false;
    int bweMode = 1;

    // users that joined before the connection was established
    private LongSparseArray pendingPeopleJoins = new LongSparseArray<>();

    private int encoderParam = 1;
    private int decoderParam = 1;
    private int lowResCount = 1;

    Handler handler;
    IRtcEventHandler eventHandler;
    Map remoteUsers;
    private Map lowEnergyPeers;

    private AudioDeviceManager audioDevice;
    private NetworkMonitor monitor;
    private final RtcStatsMonitor monitor2;

    // local video capture
    private EncodeStatsUpdater videoCapture;

    private TraceLogger timeoutWatcher;

    private INrtcDebugLocalEncodeDecodeVideo debugCodec;

    private final ElapsedTimer callMonitor;

    /**
     * Wraps a callback so it only runs when an event handler was given; a null handler makes the
     * task do nothing.
     */
    abstract static class HandlerTask implements Runnable {
        private IRtcEventHandler eventHandler;

        public HandlerTask(IRtcEventHandler eventHandler) {
            this.eventHandler = eventHandler;
        }

        abstract void runOnEventHandler(IRtcEventHandler callback);

        @Override
        public void run() {
            if (eventHandler != null) {
                runOnEventHandler(eventHandler);
            }
        }
    }

    private void notifyNetStat(final long userId, final int quality, NetStatInfo netInfo) {
        Trace.i(TAG, "onNetQualityChange-> uid :" + userId + ", stat: " + quality);
        // Network quality is dropped unless the engine is started; the info object is recycled
        // only on the path that reaches it.
        if (engineState.get() != STATUS_STARTED) {
            Trace.i(TAG, "status not running");
            return;
        }
        final NetStats stats = new NetStats();
        if (netInfo != null) {
            stats.rtt = netInfo.getRtt();
            stats.audioLostRate = netInfo.getAudioLostRate();
            stats.videoLostRate = netInfo.getVideoLossRate();
            // The info is recycled right after its values are copied, so nothing may read it after
            // this line.
            netInfo.recycle();
        }

        ProfileManager.getSink().updateNetStats(userId, stats.rtt, stats.videoLostRate);
        postEvent(handler, new HandlerTask(eventHandler) {
            @Override
            void runOnEventHandler(IRtcEventHandler callback) {
                callback.onNetworkQuality(userId, quality, stats);
            }
        });
    }

    /**
     * Synchronized with handleConnected so a join cannot slip between the started check and the
     * replay of the pending queue.
     */
    private synchronized void addPeerJoin(final long uid, PeopleJoinInfo info) {
        Trace.i(TAG, "onUserJoin->" + uid + ", " + info.toString());
        // Before the first connect the join is queued; a second join for the same uid replaces the
        // earlier info, so only the latest is replayed.
        if (!started.get()) {
            pendingPeopleJoins.put(uid, info);
            Trace.i(TAG, "pending user");
            return;
        }
        if (engineState.get() != STATUS_STARTED) {
            Trace.i(TAG, "status not running");
            return;
        }
        // A join for a known uid is treated as an update: the old video channel and audio stream
        // are torn down before the user is set up again, while the stored frame info is kept.
        final boolean isUpdate = remoteUsers.containsKey(uid);
        if (isUpdate) {
            videoEngine.stopRendering(uid);
            videoEngine.stopReceiving(uid);
            videoEngine.destroyChannel(uid);

            voiceEngine.startRemoteStream(uid);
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
            // The energy mode is stored in the rotation field; a value of 0 marks the peer as low
            // energy.
            if (frameInfo.rotation == 0) {
                lowEnergyPeers.put(uid, frameInfo);
                Trace.i(TAG, "user " + uid + " is low energy!");
            }
        }

        if (monitor2 != null) {
            monitor2.addUser(uid);
        }
        releaseRemoteUser(uid);
        isUserSubscribed(uid);

        updateVideoProfile();
        postEvent(handler, new HandlerTask(eventHandler) {
            @Override
            void runOnEventHandler(IRtcEventHandler callback) {
                callback.onUserJoined(uid);
            }
        });
    }

    private void initEngine(Context context, String logPath, boolean cmpNeedSetSession, int logMode) {
        EngineConfig2.appContext = context.getApplicationContext();
        EngineConfig2.serverAddress = logPath;
        EngineConfig2.isInitialized = false;
        EngineConfig2.startTimestamp = SystemClock.elapsedRealtime();

        EngineConfig2.mediaState = this.callMode;
        EngineConfig2.isRunning = cmpNeedSetSession;
        EngineConfig2.logLevel = logMode;
    }

    /**
     * Events are dropped silently when there is no handler thread.
     */
    private void postEvent(Handler handler, HandlerTask event) {
        if (handler != null) {
            ThreadUtils.runOnThread(handler, event);
        }
    }

    /**
     * Only the two known keys are recorded; any other key is logged as a warning and ignored.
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

    private void applyConfig(RtcConfig config) {
        RtcConfigChecker.validateConfig(config);
        this.config = config;
        this.bitrateCalculator.setLimit(config.limitVideoQuality);
        this.audioDevice.setProximityEnabled(audioCallProximity);
        this.videoEngine.setLocalChannel(config.userId);
        this.videoEngine.setAutoRotate(audioEnabled);
        initCodecDefaults();

        // In dev builds the flag can only be turned on by the config, never off; in other builds
        // the config value replaces it.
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
            // The rollback is on only when the configured value is 0; a missing value defaults to
            // 1, which means no rollback.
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

        // A session flag set at init lowers the default jitter type to 1, but a configured jitter
        // type still overrides it.
        if (EngineConfig2.isRunning) {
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

        EngineConfig2.sessionStartTime = config.userId;
        EngineConfig2.lastActiveTime = config.channel;
    }

    private synchronized void handleConnected(ConnectInfo info) {
        Trace.i(TAG, "onConnected");
        Trace.i(TAG, info.toString());
        if (engineState.get() != STATUS_STARTED) {
            Trace.i(TAG, "status not running");
            return;
        }
        // the first connection sets up the session, later ones are reconnects
        if (started.compareAndSet(false, true)) {
            // The session uses the lower of the two protocol versions so neither side gets
            // features it lacks; for example versions 40 and 36 give 36, which keeps high quality
            // audio (needs 24) but not the high profile path (needs 39).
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

            // The encoder codec is the higher of the remote parameter and the local one; an
            // unsupported result falls back to codec 4 so the encoder always gets a value it
            // accepts.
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
            onLoginPublish();
            // Without video the audio device is set up in mode 2 and the proximity sensor may be
            // used; with video it uses mode 0 and proximity stays off whatever the setting.
            this.audioDevice.configure(videoEnabled ? 0 : 2, audioCallProximity, this);
            this.audioDevice.setProximityEnabled(!videoEnabled && audioCallProximity);

            ChannelListener.getInstance().setNetType(multiMode ? 0 : MediaCodeMapper.toExternalNetType(info.getOtherNetType()));

            if (isAudience()) {
                Trace.i(TAG, "role is audience");
            } else {
                if (!isLocalPublishing()) {
                    postEvent(handler, new HandlerTask(eventHandler) {
                        @Override
                        void runOnEventHandler(IRtcEventHandler callback) {
                            callback.onVoiceSendError();
                        }
                    });
                }
                startLocalMedia();
            }

            postDelayedTask(handler, new HandlerTask(eventHandler) {
                @Override
                void runOnEventHandler(IRtcEventHandler callback) {
                    callback.onCallEstablished();
                }
            });

            // Users who joined before the first connect are replayed here, in key order, and the
            // queue is then cleared so a later reconnect does not replay them again.
            final int userCount = pendingPeopleJoins.size();
            for (int i = 0; i < userCount; i++) {
                final long uid = pendingPeopleJoins.keyAt(i);
                onPeopleJoined(uid, (PeopleJoinInfo) pendingPeopleJoins.get(uid));
            }
            pendingPeopleJoins.clear();

            if (videoCapture != null) videoCapture.start();
            debugCodec.prepare(this, multiMode, encoderParam, decoderParam, lowResCount);
        } else {
            onLoginPublish();
            Trace.i(TAG, "reConnecting");
        }
        // The media connect status is set after both first connects and reconnects, but not when
        // the engine is not started, since that path returns earlier.
        this.connectStatus.set(STATUS_CONN_MEDIA_SUC);
        Trace.d("Connect-Status-Test-Log", "status : " + this.connectStatus.get());
    }

    private void handleLoginResult(final LoginResInfo info) {
        if (mediaEngine != null) {
            mediaEngine.notifyLoginResult(info.getCode() == 200L);
        }
        // Both flags are cleared atomically here: wasLoggingIn is true only for the first result
        // after a login began, and reconnected only once per set initialized flag, so a duplicate
        // result finds both false and returns early.
        boolean wasLoggingIn = loginInProgress.compareAndSet(true, false);
        final boolean reconnected = initialized.compareAndSet(true, false);
        loginCode = (int) info.getCode();
        if (StringUtils.isNotEmpty(info.getPublicIp())) {
            channelLabel = info.getPublicIp();
        }

        // Any code other than 200 marks the connection failed, including the 101 timeout that may
        // still be retried below.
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

        final int totalTime = callMonitor.getTotalDuration();
        if (wasLoggingIn) {
            onLoginResult(info);
        }

        // A result that matches neither a pending login nor a reconnect is ignored past this
        // point; the connect status, the monitor handling and onLoginResult above still ran for
        // it.
        if (!wasLoggingIn && !reconnected) {
            return;
        }
        Trace.i(TAG, "onConnectedServer->" + info.toString() + " , reconnected = " + reconnected);

        if (engineState.get() != STATUS_STARTED) {
            Trace.i(TAG, "status not running");
            return;
        }

        // The assignment inside the condition keeps high quality only if it was already on and the
        // server reports a legal sample rate; when that holds, the flag then takes the result of
        // startRecording, so a failed start turns it off.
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

        if (wasLoggingIn) {
            postDelayedTask(handler, new HandlerTask(eventHandler) {
                @Override
                void runOnEventHandler(IRtcEventHandler callback) {
                    callback.onJoinedChannel((int) info.getCode(), totalTime);
                }
            });
            if (loginCode == 101) {
                reportDeviceInfo();
            }
        } else {
            switch (loginCode) {
                case 101: // LOGIN_TIMEOUT
                    int count = reconnectCount.get();
                    // Timeouts on a reconnect are retried while the counter is below 2; after that
                    // the app gets onLoginTimeout once and a reason event is reported. The counter
                    // is reset to 0 only by a code 200 result.
                    if (count < 2) {
                        Trace.i(TAG, "relogin timeout, try again!");
                        tryRelogin();
                    } else {
                        postEvent(handler, new HandlerTask(eventHandler) {
                            @Override
                            void runOnEventHandler(IRtcEventHandler callback) {
                                callback.onLoginTimeout();
                            }
                        });
                        if (config != null) {
                            NrtcReport.addEvent(new ReasonEvent(config.userId, "1"));
                        }
                        reportDeviceInfo();
                    }
                    break;

                case 200:
                    break;

                default: // LOGIN_ERROR
                    postDelayedTask(handler, new HandlerTask(eventHandler) {
                        @Override
                        void runOnEventHandler(IRtcEventHandler callback) {
                            callback.onLoginFailed((int) info.getCode(), totalTime);
                        }
                    });
                    break;
            }
        }

        // In multi mode a successful login is followed by a simulated connect.
        if (loginCode == 200 && multiMode) {
            simulateConnect();
        }
    }
}

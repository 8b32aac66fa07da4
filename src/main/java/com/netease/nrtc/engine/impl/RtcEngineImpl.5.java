package com.netease.nrtc.engine.impl;

import android.net.wifi.WifiManager;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.LongSparseArray;
import android.util.SparseArray;

import com.netease.nrtc.NrtcReport;
import com.netease.nrtc.compat.CompatManager;
import com.netease.nrtc.compat.ConfigKeys;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcLiveCompositingLayout;
import com.netease.nrtc.internal.NEMediaEngine;
import com.netease.nrtc.internal.NEMediaEngineSink;
import com.netease.nrtc.internal.StateHolder;
import com.netease.nrtc.monitor.AppForegroundMonitor;
import com.netease.nrtc.monitor.RtcStatsMonitor;
import com.netease.nrtc.monitor.statistics.CallStatistics;
import com.netease.nrtc.rec.Recorder;
import com.netease.nrtc.report.reason.ReasonEvent;
import com.netease.nrtc.sdk.common.EglContextWrapper;
import com.netease.nrtc.utility.channel.ChannelMonitor;
import com.netease.nrtc.utility.network.NetworkMonitor;
import com.netease.nrtc.utility.video.VideoUtils;
import com.netease.nrtc.video.codec.CodecSpec;
import com.netease.nrtc.video.engine.VideoCodecSelector;
import com.netease.nrtc.video.engine.VideoEngine;
import com.netease.nrtc.video.engine.VideoListener;
import com.netease.nrtc.voice.AudioEngine;
import com.netease.nrtc.voice.AudioEventListener;
import com.netease.nrtc.voice.audio.VoiceSettings;
import com.netease.nrtc.voice.device.manager.AudioDeviceManager;
import com.netease.nrtc.voice.effect.AudioEffectLoader;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Checker;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RtcEngineImpl extends IRtcEngine implements MediaEventListener, NEMediaEngineSink,
        Recorder.RecorderSink, Recorder.StatusListener, ChannelMonitor.ChannelListener,
        NetworkMonitor.NetworkListener, VideoListener, AudioEventListener,
        AudioDeviceManager.DeviceListener {
    private static final String TAG = "RtcEngineImpl";

    private final RtcStatsMonitor monitor2;
    private AtomicInteger engineState = new AtomicInteger(1);
    private AtomicInteger connectStatus = new AtomicInteger(0);
    private AtomicBoolean loginInProgress = new AtomicBoolean(false);
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private AtomicInteger reconnectCount = new AtomicInteger(0);
    private int orientation = -1;
    private volatile int callMode = 0;
    private AtomicInteger activeChannelId = new AtomicInteger(-1);
    int codecLevel = 2;
    private int bandwidthMode = 1;
    private int callMode2;
    volatile boolean mediaEngineActive;
    volatile boolean released;
    private volatile SparseArray statisticsStore = new SparseArray(3);
    private LongSparseArray pendingPeopleJoins = new LongSparseArray();
    Map remoteSubscribeInfos = new ConcurrentHashMap(6);
    final List listeners = new ArrayList(3);

    Handler handler;
    IRtcEventHandler eventHandler;
    private String appKey;
    Map remoteUsers;
    private Map lowEnergyPeers;
    private AudioDeviceManager audioDeviceManager;

    NEMediaEngine mediaEngine;
    AudioEngine voiceEngine;
    VideoEngine videoEngine;
    RtcConfig config;
    private Recorder recorder;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    private StateHolder stateHolder = new StateHolder();
    private boolean audioDisabled;
    private boolean autoPublishVideo = true;
    private boolean autoSubscribe = true;
    private int defaultVideoCodec;
    private int defaultAudioCodec;
    private int audioCodec;
    private int reloginCount;
    private boolean audioCallProximity;
    private boolean audioEnabled;
    private int encoderParam = 1;
    private boolean profilesOnTestServer;

    private boolean serverAudioRecord;
    private boolean serverVideoRecord;
    private boolean serverRecordSpeaker;
    private int serverRecordMode;
    private int audioSpecialCodec;
    private int audioRecordSource;
    private int videoQuality;
    private int previewQuality;
    private boolean audioMixEnabled;
    private AudioEffectLoader audioEffectLoader;
    private boolean audioEffectReady = false;

    private int cameraFacing;

    private VideoQualityLimiter bitrateCalculator = new VideoQualityLimiter();

    private int rotationFixedOffset;
    boolean liveMode;
    String anchorId;
    private int frameRate;
    private RtcLiveCompositingLayout liveCompositingLayout;
    private boolean audioHighQuality;
    private boolean localVideoMuted;
    private boolean localAudioMuted;
    private boolean serverLiveRecord;
    private int captureOrientation;
    private int fixedCropRatio;
    boolean multiMode;
    private int role;
    private int lastVideoWidth;
    private int encryptType;
    private String encryptKey;
    private EglContextWrapper eglContext;
    private boolean fpsReported;

    /**
     * Posted callbacks run through this task, which skips dispatch when no handler was captured at
     * construction.
     */
    abstract static class CallbackTask implements Runnable {
        private IRtcEventHandler handler;

        public CallbackTask(IRtcEventHandler handler) {
            this.handler = handler;
        }

        abstract void dispatch(IRtcEventHandler handler);

        @Override
        public void run() {
            if (handler != null) {
                dispatch(handler);
            }
        }
    }

    private void updateQosStrategy(boolean reload) {
        if (reload) {
            // The state holder is reloaded only on request. Otherwise the cached values it holds
            // are applied as they stand.
            stateHolder.reload();
        }
        if (multiMode) {
            autoPublishVideo = stateHolder.isAutoPublishVideo();
            autoSubscribe = stateHolder.isAutoSubscribe();
            encoderParam = stateHolder.getEncoderParam();
        } else {
            autoPublishVideo = true;
            autoSubscribe = true;
            encoderParam = 0;
        }
        // screen sharing only supports single-stream publishing
        if (encoderParam != 0 && codecLevel == 3) {
            encoderParam = 0;
            Trace.w(TAG, -300000L,
                    " video qos strategy is screen sharing , only support PUBLISH_MODEL_SINGLE_STREAM");
        }
    }

    private void createEngines() {
        mediaEngine = new NEMediaEngine(this);
        voiceEngine = new AudioEngine(EngineConfig.appContext, this,
                this, formatChannel(appKey));
        videoEngine = new VideoEngine(EngineConfig.appContext, this, this);

        recorder = RecEngineFactory.createRecEngine();

        // Failure to initialize the net or voice engine aborts construction, while a video engine
        // failure is only traced.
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

    private void initScreenCaptor() {
        eglContext = EglContextWrapper.createEglContext();
        // The EGL14 context is used only on API level 17 and above, where
        // android.opengl.EGLContext exists. Otherwise the EGL10 context type is used.
        if (eglContext.isEGL14Supported() && Build.VERSION.SDK_INT >= 17) {
            updateSharedEGLContext((EGLContext) eglContext.getEglContext());
        } else {
            updateSharedEGLContext((javax.microedition.khronos.egl.EGLContext) eglContext.getEglContext());
        }
    }

    private void setVideoMode(int state) {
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
        // The rotation is normalized into 0..359. For example, state 1 (270) plus an offset of 180
        // gives 450 % 360 = 90.
        int broadcaseRotation = (degree + offset) % 360;
        // The engine is told only when the value changes, although the display-rotation timer is
        // reset on every call.
        if (broadcaseRotation != orientation) {
            orientation = broadcaseRotation;
            Trace.i(TAG, "orientationChanged -> " + orientation);
            if (videoEngine != null) {
                videoEngine.setDeviceOrientation(orientation);
            }
        }
        VideoUtils.restDisplayRotationTime();
    }

    private void releaseRemoteUser(long uid) {
        Trace.i(TAG, "startVoicePlayout ->" + uid);
        if (config != null && config.userId != uid) {
            if (uid == -1) {
                // A uid of -1 applies the step to every remote user except the local one. A
                // failure on one user is logged and the loop moves on to the rest.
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
                // In the all-users case global playout is restarted only once, after every stream
                // has been reset.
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

    private void handleDisconnectServer(int reason) {
        Trace.i(TAG, "onDisconnectServer:" + reason);
        if (engineState.get() != 3) {
            Trace.i(TAG, "status not running");
            return;
        }
        // Status 4 is set before any relogin or leave, so code that runs during those steps
        // already sees the disconnected status.
        connectStatus.set(4);
        Trace.d("Connect-Status-Test-Log", "status : " + connectStatus.get());
        // A relogin is attempted only for reason 1 while a call is active. Reasons 2 and 3 instead
        // leave the channel, and other reasons only change the status and notify.
        if (isCallActive() && reason == 1) {
            if (needsReconnect()) {
                // At most two relogins are attempted per counter lifetime. getAndIncrement returns
                // 0, then 1, and from 2 onward the increments continue without relogging.
                if (reconnectCount.getAndIncrement() < 2) {
                    Trace.i(TAG, "disconnect server, login again!");
                    tryRelogin();
                }
            }
        }
        if (reason == 3 || reason == 2) {
            leaveChannel();
        }

        // The disconnect is reported and the callback posted only while initialized is false.
        if (!initialized.get()) {
            if (config != null) {
                NrtcReport.addEvent(new ReasonEvent(config.userId, String.valueOf(reason)));
            }
            postEvent(handler, new CallbackTask(eventHandler) {
                @Override
                void dispatch(IRtcEventHandler callback) {
                    callback.onDisconnectServer(reason);
                }
            });
        }
    }

    private void stopVoiceReceiving(long muid) {
        Trace.i(TAG, "stopVoiceReceiving ->" + muid);
        // config is dereferenced without a null check here, unlike in releaseRemoteUser, so config
        // must already be set when this is called.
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

    private void clearChannelState() {
        // Every per-channel map is cleared and the channel id is reset to -1. The listener list is
        // cleared under its own lock because other threads synchronize on it.
        pendingPeopleJoins.clear();
        remoteUsers.clear();
        lowEnergyPeers.clear();
        activeChannelId.set(-1);
        remoteSubscribeInfos.clear();
        synchronized (listeners) {
            listeners.clear();
        }
        mediaEngineActive = false;
        released = false;
    }

    private void onProtocolIncompatible2(int errorCode) {
        Trace.i(TAG, "onProtocolIncompatible->" + errorCode);
        // Events arriving outside state 3 are dropped without a callback.
        if (engineState.get() != 3) {
            Trace.i(TAG, "status not running");
            return;
        }
        postEvent(handler, new CallbackTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler callback) {
                callback.onProtocolIncompatible(errorCode);
            }
        });
    }

    private void deleteRemoteUser(long muid) {
        Trace.i(TAG, "deleteVoiceChannel ->" + muid);
        if (config.userId != muid) {
            if (muid == -1) {
                for (Long id : (Set<Long>) remoteUsers.keySet()) {
                    if (id != config.userId) {
                        try {
                            // Per-user voice stats are collected before the stream is deleted,
                            // while it still exists.
                            if (monitor2 != null) {
                                monitor2.collectVoicePublic(id);
                            }
                            voiceEngine.deleteStream(id);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                if (monitor2 != null) {
                    monitor2.collectVoicePublic(muid);
                }
                voiceEngine.deleteStream(muid);
            }
        }
        Trace.i(TAG, "deleteVoiceChannel done");
    }

    /**
     * Restores per-call settings to their defaults: role 1, 15 fps, and audio record source 4.
     * Encryption and the live layout are cleared here as well.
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
        liveMode = false;
        anchorId = null;
        frameRate = 15;
        liveCompositingLayout = null;
        audioHighQuality = true;
        localVideoMuted = false;
        localAudioMuted = false;
        serverLiveRecord = false;
        captureOrientation = 0;
        fixedCropRatio = 0;
        lastVideoWidth = -1;
        audioSpecialCodec = -1;
        audioRecordSource = 4;
        encryptType = 0;
        encryptKey = null;
        audioEffectReady = false;
        profilesOnTestServer = false;
    }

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

    private static int mapToCode3000(int type) {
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

    private boolean isAudience() {
        return multiMode && role == 1;
    }

    private boolean startVideoReceive(long uid) {
        Trace.i(TAG, "startVideoReceive ->" + uid);
        // The local user is never subscribed. A uid of -1 means every entry in remoteUsers; an
        // unknown uid does nothing, but the method still returns true.
        boolean needsSubscribe = config.userId != uid;
        if (needsSubscribe) {
            int audioQuality;
            if (uid == -1) {
                for (VideoFrameInfo info : (Collection<VideoFrameInfo>) remoteUsers.values()) {
                    // For each stream the order is create the channel, set the codec and protocol,
                    // start receiving, then render, and only after that subscribe on the network
                    // side, so incoming data already has a channel to land in.
                    videoEngine.createChannel(info.timestamp, mapResolutionLevel(Math.min(NEMediaEngine.getMaxWidth(), info.width)));
                    videoEngine.setVideoCodecInfo(info.timestamp, callMode2, audioDisabled, isVideoSupportedMode());
                    audioQuality = mapResolutionLevel(Math.min(NEMediaEngine.getMaxWidth(), info.width));
                    videoEngine.setProtocolVersion(info.timestamp, audioQuality);
                    videoEngine.startReceiving(info.timestamp);
                    videoEngine.startRendering(info.timestamp);
                    mediaEngine.subscribeVideo(info.timestamp);
                }
            } else {
                VideoFrameInfo info = (VideoFrameInfo) remoteUsers.get(uid);
                if (info != null) {
                    videoEngine.createChannel(info.timestamp, mapResolutionLevel(Math.min(NEMediaEngine.getMaxWidth(), info.width)));
                    videoEngine.setVideoCodecInfo(info.timestamp, callMode2, audioDisabled, isVideoSupportedMode());
                    audioQuality = mapResolutionLevel(Math.min(NEMediaEngine.getMaxWidth(), info.width));
                    videoEngine.setProtocolVersion(info.timestamp, audioQuality);
                    videoEngine.startReceiving(info.timestamp);
                    videoEngine.startRendering(info.timestamp);
                    mediaEngine.subscribeVideo(info.timestamp);
                }
            }
        }
        Trace.i(TAG, "startVideoReceive done");
        return needsSubscribe;
    }

    private static int mapToCode3100(int type) {
        // Type 4 maps to 3104, types 1 and 2 map to 3101 and 3102, and anything else maps to 0.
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

    private String getDecoderCodecName() {
        if (VideoCodecSelector.isEncoderHwSupported()) {
            if (VideoCodecSelector.getForceSoftwareDecoder()) {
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
            // With -1, each remote entry is addressed by its timestamp field, which these loops
            // use as the stream key.
            for (VideoFrameInfo info : (Collection<VideoFrameInfo>) remoteUsers.values()) {
                videoEngine.destroyChannel(info.timestamp);
            }
        } else {
            videoEngine.destroyChannel(uid);
        }
        Trace.i(TAG, "deleteVideoChannel done");
    }

    private static int mapToCode1000(int type) {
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
                // Types 10 and 11 map to 1110 and 1111, and any other unlisted type maps to 0.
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

    private String getEncoderCodecName() {
        if (VideoCodecSelector.isDecoderHwSupported()) {
            if (VideoCodecSelector.getForceSoftwareEncoder()) {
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
        // first cap the width at NEMediaEngine.getMaxWidth().
        return level == 12 ? 1 : level >= 13 ? 2 : 0;
    }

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

    private static int swapQualityLevel(int level) {
        // Swaps levels 5 and 6 and leaves all other levels unchanged.
        switch (level) {
            case 5:
                return 6;
            case 6:
                return 5;
            default:
                return level;
        }
    }

    private int queryUserState(long uid) {
        return mediaEngine.getUserState(uid);
    }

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

    private int clampResolutionIndex(int category) {
        // With single-stream publishing the index passes through unchanged. Otherwise any index
        // below 4 is raised to 4.
        if (encoderParam == 0) {
            return category;
        }
        if (category < 4) {
            Trace.w(TAG, -300000L, "resolution is too low , resolutionIndex : " + category);
            return 4;
        }
        return category;
    }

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

    private boolean isUserReady(long uid) {
        UserSubscribeInfo info = (UserSubscribeInfo) remoteSubscribeInfos.get(uid);
        // A user counts as ready only when subscribe info exists and its video is subscribed.
        return info != null && info.isVideoSubscribed();
    }

    private void initCodecDefaults() {
        defaultAudioCodec = VoiceSettings.getCodecIndexLegacy(multiMode);
        defaultVideoCodec = VideoCodecSelector.getDefaultLevel(multiMode);
        Trace.i(TAG, "default audio codec=" + defaultAudioCodec + ", video codec=" + defaultVideoCodec);
        audioDisabled = false;
    }

    private void notifyNetUser(long muid) {
        // Users are forwarded only while the engine state is 3 and the media engine exists.
        if (engineState.get() == 3 && mediaEngine != null) {
            mediaEngine.notifyUser(muid);
        }
    }

    private boolean isCustomMode(int resolutionIndex) {
        // Only indices 0 and 1 are treated as non-custom.
        return resolutionIndex != 0 && resolutionIndex != 1;
    }

    private int resolveVideoDecodeRes() {
        int defaultLevel = VideoCodecSelector.getLevel(EngineConfig.appContext, multiMode);
        int maxLevel = VideoCodecSelector.getMaxLevel(multiMode);
        Trace.i(TAG, "default video encode res=" + defaultLevel + ", video decode res=" + maxLevel);

        int setLevel = VideoCodecSelector.levelToCode(videoQuality, defaultLevel);
        // The larger of the device maximum and the user's level wins, and bitrateCalculator then
        // caps it. For example, with a maximum of 2 and a user setting of 3, clamp receives 3.
        int targetLevel = Math.max(maxLevel, setLevel);
        Trace.i(TAG, "user setting video encode res=" + setLevel + ", video decode res=" + targetLevel);

        int privilegeLevel = bitrateCalculator.clamp(targetLevel);
        Trace.i(TAG, "privilege video decode res=" + privilegeLevel);
        return privilegeLevel;
    }

    private void onReloginRequired(int reloginCode) {
        Trace.i(TAG, "re login callback , reason : " + reloginCode);
        // The relogin callback is moved onto the handler's thread instead of running on the
        // caller's.
        ThreadUtils.runOnThread(handler, () -> notifyRelogin(reloginCode));
    }

    /**
     * The stats for a key are created lazily on first access and reused afterwards.
     */
    final CallStatistics getStatisticsStore(int audioQuality) {
        CallStatistics stats = (CallStatistics) statisticsStore.get(audioQuality);
        if (stats == null) {
            stats = new CallStatistics();
            statisticsStore.put(audioQuality, stats);
        }
        return stats;
    }

    private void stopAllVideoRendering() {
        // Without a config every remote stream stops rendering. With a config the local user's
        // entry is skipped.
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

    private boolean startSessionNet() {
        // Login is attempted only when no login is in progress or the engine is not yet
        // initialized. The result is stored as the in-progress flag, so a failed login leaves the
        // next call free to try again.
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
            // The sending audio range depends on the mode: voice-send mode uses 64/32, high
            // quality uses 48/32, and otherwise 20/8. The other two arguments stay fixed at 500
            // and 300.
            mediaEngine.setAudioRateRange(maxRate, minRate, 500, 300);
        }
        return loginInProgress.get();
    }

    private void requestRelogin(int reason) {
        onReloginRequired(reason);
    }

    private boolean needsReconnect() {
        return !loginInProgress.get() || !initialized.get();
    }

    private void updateOveruseThreshold(int mode) {
        if (engineState.get() == 3 && mediaEngine != null) {
            // Thresholds are recomputed only when the mode actually changes, so repeated calls
            // with the same mode do nothing.
            if (bandwidthMode != mode) {
                bandwidthMode = mode;
                applyEngineSettings();
                CodecSpec spec = new CodecSpec(mode);
                boolean hwEncoder = spec.isHardwareBacked();
                // The threshold below is a fraction of the upper limit. With a hardware encoder
                // and the default 200, tr = 150; with a software encoder, 85 * 0.5 gives tr = 42
                // after truncation.
                float rate = hwEncoder ? 0.75f : 0.5f;
                int bad = hwEncoder ? CompatManager.getInt(ConfigKeys.ENCODER_OVERUSE, 200) : 85;
                int tr = (int) (bad * rate);
                mediaEngine.setEncodeUsageThresholdPercent(tr, bad);
                Trace.i(TAG, "overuse setEncodeUsageThresholdPercent->" + tr + "," + bad);
            }
        }
    }
}

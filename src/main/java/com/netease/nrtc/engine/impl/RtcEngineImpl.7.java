package com.netease.nrtc.engine.impl;

import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.SparseArray;

import com.netease.nrtc.EventReporter;
import com.netease.nrtc.compat.CompatManager;
import com.netease.nrtc.compat.ConfigKeys;
import com.netease.nrtc.compat.DeviceInfo;
import com.netease.nrtc.debug.INrtcDebugLocalEncodeDecodeVideo;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcLiveCompositingLayout;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.engine.rawapi.VoiceRxStatistics;
import com.netease.nrtc.internal.ConnectInfo;
import com.netease.nrtc.internal.LoginResInfo;
import com.netease.nrtc.internal.NEMediaEngine;
import com.netease.nrtc.internal.NEMediaEngineSink;
import com.netease.nrtc.internal.NetTypes;
import com.netease.nrtc.internal.PeopleJoinInfo;
import com.netease.nrtc.internal.RemoteSubscribeLocalInfo;
import com.netease.nrtc.monitor.ApiStatistics;
import com.netease.nrtc.monitor.CallMonitor;
import com.netease.nrtc.monitor.MonitorManager;
import com.netease.nrtc.monitor.StatisticsMonitor;
import com.netease.nrtc.profile.Profiler;
import com.netease.nrtc.rec.Recorder;
import com.netease.nrtc.report.FirstFrameTracker;
import com.netease.nrtc.report.apicall.ApiCallEvent;
import com.netease.nrtc.report.apicall.ApiCallKeys;
import com.netease.nrtc.report.firstframe.FirstFrameEvent;
import com.netease.nrtc.report.firstframe.FirstPacketEvent;
import com.netease.nrtc.report.logfile.LogFileEvent;
import com.netease.nrtc.sdk.common.EglContextWrapper;
import com.netease.nrtc.stats.NetStatInfo;
import com.netease.nrtc.utility.CrashHandler;
import com.netease.nrtc.utility.DebugUtils;
import com.netease.nrtc.utility.SharedResources;
import com.netease.nrtc.utility.UsageMonitor;
import com.netease.nrtc.utility.channel.ChannelMonitor;
import com.netease.nrtc.utility.network.NetworkMonitor;
import com.netease.nrtc.utility.trace.TraceWatcher;
import com.netease.nrtc.video.VideoCapture;
import com.netease.nrtc.video.engine.VideoEngine;
import com.netease.nrtc.video.engine.VideoEngineSink;
import com.netease.nrtc.voice.AudioEngine;
import com.netease.nrtc.voice.AudioEventListener;
import com.netease.nrtc.voice.device.module.AudioDeviceModule;
import com.netease.nrtc.voice.effect.AudioEffectLoader;
import com.netease.yunxin.base.annotation.Privilege;
import com.netease.yunxin.base.crypto.MD5;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Checker;
import com.netease.yunxin.base.utils.FileUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RtcEngineImpl extends IRtcEngine implements NativeFrameBridge, NEMediaEngineSink,
        Recorder.RecordListener, Recorder.RecordController,
        ChannelMonitor.ChannelListener, NetworkMonitor.NetworkListener, VideoEngineSink, AudioEventListener,
        AudioDeviceModule.Listener {

    private boolean localAudioMuted;
    private boolean localVideoMuted;
    private RtcLiveCompositingLayout liveCompositingLayout;
    private boolean autoRotate;
    private boolean audioHighQuality;
    private boolean autoPublishVideo = true;
    private boolean autoSubscribe = true; // auto subscribe auido and video
    private int role;
    boolean multiMode;
    private boolean audioMixEnabled;
    private int audioCodec;
    private boolean audioDisabled;
    int loginCode;
    private String appKey;
    boolean debugEnabled = false;
    private boolean profilesOnTestServer;
    private AudioEffectLoader audioEffectLoader;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    private INrtcDebugLocalEncodeDecodeVideo debugCodec;
    private EglContextWrapper eglContext;
    NEMediaEngine mediaEngine;
    AudioEngine voiceEngine;
    VideoEngine videoEngine;
    // 1: idle, 2: joining, 3: in channel, 4: leaving
    private AtomicInteger engineState = new AtomicInteger(1);
    private AtomicInteger connectStatus = new AtomicInteger(0);

    AtomicBoolean started = new AtomicBoolean(false);
    private AtomicBoolean loginInProgress = new AtomicBoolean(false);
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private int reconnectCount2;
    private AtomicInteger reconnectCount = new AtomicInteger(0);
    private AtomicBoolean destroyed = new AtomicBoolean(false);
    private boolean videoEnabled = false;
    private BitrateCalculator bitrateCalculator = new BitrateCalculator();

    private Recorder recorder;
    private volatile SparseArray statisticsStore = new SparseArray<>(3);
    private final CallMonitor callMonitor;
    final List<RemoteSubscribeLocalInfo> listeners = new ArrayList<>(3);
    IRtcEventHandler eventHandler;
    Handler handler;
    private TraceWatcher timeoutWatcher;
    int maxRemoteStreams = 3;
    RtcConfig config;
    private AudioDeviceModule audioDevice;
    private UsageMonitor monitor;
    private final StatisticsMonitor monitor2;
    private VideoCapture videoCapture;

    /**
     * Wraps an app callback so a null event handler, for example after dispose cleared it, is
     * skipped when the task runs.
     */
    abstract static class HandlerTask implements Runnable {
        private IRtcEventHandler handler;

        public HandlerTask(IRtcEventHandler handler) {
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

    @Override
    public synchronized int dispose() {
        Trace.i("RtcEngineImpl", "dispose");

        if (engineState.get() == 3) {
            Trace.w("RtcEngineImpl", "dispose warning: need leave channel!");
            leaveChannel();
        }

        if (eglContext != null) {
            eglContext.release();
        }

        audioEffectLoader.release();
        // media engine
        MonitorManager.getInstance().stop();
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
        audioDevice.release();

        NetworkMonitor.getInstance().removeListener(this);

        FirstFrameTracker.getInstance().clear();

        updateLocks(false);

        Profiler.getBackend().stop();

        // The engines and device are nulled after dispose, so any later call on this instance that
        // uses them will throw.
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
        ApiStatistics.reset();
        String savePath = formatChannel(appKey);
        if (FileUtils.isNotEmpty(savePath)) {
            EventReporter.report(new LogFileEvent(config != null ? config.channel : 0L, savePath));
        }

        // The log file event above reads config, so it has to be reported before the reporter is
        // released at the end.
        connectStatus.set(0);
        Trace.d("Connect-Status-Test-Log", "status : " + connectStatus.get());
        EventReporter.release();
        Trace.i("RtcEngineImpl", "dispose done");
        Trace.ReturnTrace();
        return 0;
    }

    @Override
    public void onLiveEvent(int event) {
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
     * Under the listeners lock, each remote whose uid has an entry in pubResults gets its video
     * subscription refreshed; the result is only passed to the app in multi mode.
     */
    @Override
    public void onPublishVideoResult(Map pubResults, int errorCode) {
        synchronized (listeners) {
            for (RemoteSubscribeLocalInfo remote : listeners) {
                if (pubResults.get(remote.getUid()) != null) {
                    videoEngine.updateSubscribe(true, remote.getUid());
                }
            }
        }

        if (!multiMode) {
            return;
        }
        postEvent(handler, new HandlerTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onPublishVideoResult(errorCode);
            }
        });
    }

    @Override
    public void onForceIdrFrame(long chid, int ssrc) {
        // Key frame requests that arrive while no session is started are dropped.
        if (started.get()) {
            videoEngine.requestKeyFrame(ssrc);
        }
    }

    @Override
    public void onReloginCallback(int msgid) {
        ThreadUtils.runOnUiThread(() -> requestRelogin(msgid));
    }

    @Override
    public void onPeopleLeft(long uid, int type) {
        ThreadUtils.runOnUiThread(() -> handlePeopleLeft(uid, type));
    }

    @Override
    public void onFirstFramePkgReceived(long uid) {
        Trace.i("RtcEngineImpl", "onFirstFramePkgReceived->" + uid);
        if (config != null) {
            EventReporter.report(new FirstPacketEvent(String.valueOf(config.channel),
                    String.valueOf(uid), 1));
        }
    }

    @Override
    public synchronized int enableVideo() {
        if (!videoEnabled) {
            videoEnabled = true;

            if (engineState.get() == 3) {
                switchToVideoMode();
            }

            applyRole();
        } else {
            Trace.i("RtcEngineImpl", "video is already enabled");
        }

        // The usage monitor is only started when audio mixing is off.
        if (videoEnabled && !audioMixEnabled) {
            monitor.start();
        }

        Trace.i("RtcEngineImpl", "enable video : " + videoEnabled);
        return videoEnabled ? 0 : -2;
    }

    @Override
    public void onFirstFrameRendered(long uid) {
        Trace.i("RtcEngineImpl", "onFirstFrameRendered->" + uid);
        // The first-frame event is reported once per remote uid and never for the local user.
        if (config != null && config.userId != uid &&
                FirstFrameTracker.getInstance().trySetFirstFlag(uid, 1)) {
            EventReporter.report(new FirstFrameEvent(config.channel, uid, 1));
        }

        postEvent(handler, new HandlerTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onFirstVideoFrameAvailable(uid);
            }
        });
    }


    @Override
    public int getConnectStatus() {
        return connectStatus.get();
    }

    @Override
    public synchronized RtcParameters getParameters(RtcParameters expectedParameters) {
        final RtcParameters result = new RtcParameters();
        final List<String> keys = new ArrayList<>();
        // Debuggable apps may read protected parameters; others only public ones.
        final Privilege maxPrivilege = DebugUtils.isDebuggable(EngineConfig2.appContext) ? Privilege.PROTECTED : Privilege.PUBLIC;
        keys.addAll(expectedParameters == null ? RtcParameters.getReadableKeys(maxPrivilege) :
                RtcParameters.getReadableKeys(expectedParameters.keys(), maxPrivilege));

        for (String key : keys) {
            final Object value = getParameter(key);
            // A key with no value is removed from the result instead of being set to null; a value
            // the parameters reject is logged and skipped.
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

    /**
     * Audio and video share one auto-subscribe flag, so both getters always return the same value.
     */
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
        // Output mode 0 is treated as the speakerphone.
        return audioDevice.getOutputMode() == 0;
    }


    @Override
    public synchronized int joinChannel(RtcConfig config, long after) {
        Trace.i("RtcEngineImpl", "joinChannel");
        Checker.checkNotNull(config, "join channel error [config is null]");

        // The compare-and-set from 1 (idle) to 2 (joining) lets only one join proceed; a second
        // join, or one made while leaving, returns -1 without touching any state.
        if (!engineState.compareAndSet(1, 2)) {
            Trace.e("RtcEngineImpl", "joinChannel error (status not stop)");
            return -1;
        }
        connectStatus.set(1);
        Trace.d("Connect-Status-Test-Log", "status : " + connectStatus.get());
        // The session id hashes channel, user id and the current time, so two joins of the same
        // user to the same channel still get different ids.
        EventReporter.startSession(MD5.md5(String.format("%s:%s%s", config.channel, config.userId, System.currentTimeMillis())));
        CompatManager.applyReleaseConfig(config.grayReleased, EngineConfig2.grayConfig);
        LogTrace watcher = config.logTrace;
        if (watcher != null && watcher.isValid()) {
            timeoutWatcher.watch(watcher);
        }
        voiceEngine.setCaptureCompat(CompatManager.getInt(ConfigKeys.AUDIO_CAPTURE_COMPAT, 0));
        voiceEngine.setPlayoutCompat(CompatManager.getInt(ConfigKeys.AUDIO_PLAYOUT_COMPAT, 0));
        // A failed voice engine init only resets connectStatus; engineState is still 2 here and is
        // never put back to 1 on this path, so later joins fail the compare-and-set above.
        if (!voiceEngine.init(profilesOnTestServer)) {
            Trace.e("RtcEngineImpl", "joinChannel error (voe init error)");
            connectStatus.set(0);
            Trace.d("Connect-Status-Test-Log", "status : " + connectStatus.get());
            return -2;
        }

        clearChannelState();
        applyConfig(config);
        if (monitor2 != null) {
            monitor2.prepare();
        }
        callMonitor.start();

        // On success the state goes to 3 (in channel); on failure it goes back to 1 and
        // connectStatus to 0, and -5 is returned.
        boolean ok = startSessionNet();
        if (ok) {
            engineState.set(3);
            if (monitor2 != null) {
                monitor2.start();
            }
            ChannelMonitor.getInstance().start(EngineConfig2.appContext);
            ChannelMonitor.getInstance().setListener(this, true);
            NetworkMonitor.getInstance().start(EngineConfig2.appContext);
            // Profiler settings are only taken from the first join that starts the backend; later
            // joins leave the running profiler as it is.
            if (!Profiler.getBackend().isStarted()) {
                Profiler.getBackend().setAudioHighQuality(audioHighQuality);
                Profiler.getInfo().setChannel(String.valueOf(config.channel));
                Profiler.getInfo().setAutoRotate(autoRotate);
                Profiler.getInfo().setTag(EngineConfig2.debugFlagS);
                DeviceInfo device = CompatManager.getDeviceInfo();
                Profiler.getInfo().setDevice(device != null ? device.getModel() : "");
                Profiler.getBackend().start();
            }

            if (isLocalAudioReady()) {
                ApiStatistics.recordMode(ApiStatistics.CHANNEL_LIVE,
                        liveCompositingLayout == null ? 0 : (liveCompositingLayout.mode + 1));
            } else {
                ApiStatistics.record(isCallActive()
                        ? ApiStatistics.CHANNEL_ACTIVE : ApiStatistics.CHANNEL_DEFAULT);
            }
        } else {
            engineState.set(1);
            connectStatus.set(0);
            Trace.d("Connect-Status-Test-Log", "status : " + connectStatus.get());
        }
        // This runs on both outcomes so every join attempt is closed in the call monitor, and the
        // crash-catch setting is applied whether or not the join worked.
        callMonitor.finish(after);
        boolean crashCatchEnabled = CompatManager.getBoolean(ConfigKeys.ENABLE_CRASH_CATCH, false);
        CrashHandler.setCrashCatchEnabled(EngineConfig2.appContext, crashCatchEnabled);
        Trace.i("RtcEngineImpl", "enableCrashCatch from config: " + crashCatchEnabled);
        Trace.i("RtcEngineImpl", "joinChannel (" + (ok ? "ok" : "failed") + ")");
        return ok ? 0 : -5;
    }

    @Override
    public synchronized int leaveChannel() {
        Trace.i("RtcEngineImpl", "leaveChannel");
        // These flags and the reconnect count are reset before the state check, so they are
        // cleared even when the call returns -1 because the engine is not in channel.
        loginInProgress.set(false);
        initialized.set(false);
        destroyed.set(false);
        reconnectCount.set(0);

        // Only state 3 (in channel) may leave; the move to 4 (leaving) also blocks a second leave
        // or a join until the state returns to 1 below.
        if (!engineState.compareAndSet(3, 4)) {
            Trace.e("RtcEngineImpl", "leaveChannel error (status not running)");
            return -1;
        }

        // getAndSet clears started once, so stop and logout run at most once per started session,
        // and the net callbacks that check started stop feeding the engines.
        if (started.getAndSet(false)) {
            voiceEngine.stop();
            mediaEngine.logout(config.channel, config.userId);
            reportClientInfo();
        }

        // Drops any posted audio-device listener tasks tagged with this token so none run after
        // the channel is gone.
        ThreadUtils.removeRunnableOnThreadWithToken(handler, AudioDeviceModule.Listener.class);

        if (monitor2 != null) {
            monitor2.stop();
        }

        ChannelMonitor.getInstance().setListener(this, false);
        ChannelMonitor.getInstance().stop();
        NetworkMonitor.getInstance().stop();
        stopLocalPlayback();
        stopAllVideoRendering();
        // -1 addresses all remote users, as in the remote-mute methods, so every video and voice
        // channel is torn down.
        stopVideoReceive2(-1L);
        deleteVideoChannel(-1L);
        releaseLocalMedia();
        stopAllVoicePlayout();
        stopVoiceReceiving(-1L);
        deleteVoiceChannel(-1L);
        recorder.stop();
        audioDevice.release();

        // Voice configuration takes the receive statistics from the call just ended, or zeros when
        // there is no statistics monitor.
        if (monitor2 != null) {
            VoiceRxStatistics statistics = monitor2.getVoiceRxStatistics();
            configureVoice(statistics.freezeSessionRate, statistics.gapPacketCount, statistics.outOfDatePacketCount);
        } else {
            configureVoice(0, 0, 0);
        }

        // The state returns to idle before audio is re-enabled, so a join is possible again from
        // here.
        engineState.set(1);
        setAudioEnabled(true);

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
        // Audience members cannot mute local streams; -1 is returned and no state changes.
        if (isAudience()) {
            Trace.i("RtcEngineImpl", "audience unsupported muteLocalAudioStream");
            return -1;
        }

        ApiStatistics.record(ApiStatistics.MUTE_LOCAL_AUDIO);
        EventReporter.report(new ApiCallEvent(ApiCallKeys.muteLocalAudio, muted));
        voiceEngine.muteLocal(muted);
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
        ApiStatistics.record(ApiStatistics.MUTE_LOCAL_VIDEO);

        // The mute flag is kept even before a session starts; the video engine is only paused or
        // resumed while started.
        this.localVideoMuted = muted;

        if (started.get()) {
            if (muted) {
                videoEngine.pauseLocalVideo();
            } else {
                videoEngine.resumeLocalVideo();
            }
        }

        return 0;
    }

    @Override
    public synchronized int muteRemoteAudioStream(long uid, boolean muted) {
        // -700 means no call is established yet; nothing is recorded in that case.
        if (!started.get()) {
            Trace.i("RtcEngineImpl", "muteRemoteAudioStream before call established. channel:" + uid + ", mute:" + muted);
            return -700;
        }

        // -1 addresses all remote users
        if (uid == -1L) {
            ApiStatistics.record(ApiStatistics.MUTE_REMOTE_ALL_AUDIO);
            EventReporter.report(new ApiCallEvent(ApiCallKeys.muteRemoteAllAudio, muted));
        } else {
            ApiStatistics.record(ApiStatistics.MUTE_REMOTE_AUDIO);
        }

        if (!started.get()) {
            Trace.i("RtcEngineImpl", "muteRemoteAudioStream before call established. channel:" + uid + ", mute:" + muted);
            return -700;
        }

        // Muting stops playout only when the stream is not already muted; unmuting with -1 always
        // releases, otherwise only a muted user is released.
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
        ApiStatistics.record(ApiStatistics.MUTE_REMOTE_VIDEO);

        Trace.i("RtcEngineImpl", "muteRemoteVideoStream: " + uid + "#" + muted);

        // Muting stops receiving only for a stream not yet muted, so repeated mutes do nothing.
        if (muted) {
            if (!remoteVideoStreamMuted(uid)) {
                stopVideoReceive2(uid);
            }
        } else {
            if (remoteVideoStreamMuted(uid)) {
                isUserSubscribed(uid);
            }
        }
        return 0;
    }

    @Override
    public void onConnected(final ConnectInfo info) {
        ThreadUtils.runOnUiThread(() -> handleConnectInfo(info));
    }

    @Override
    public void onPeerNetTypeChange(int type) {
        Trace.i("RtcEngineImpl", "onPeerNetTypeChange->" + NetTypes.toExternalNetType(type));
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
        ThreadUtils.runOnUiThread(() -> handlePeopleJoined(account, people));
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
        // Audio packet counts and the first-packet event are only recorded while a session is
        // started; the first-packet event fires once per uid.
        if (started.get()) {
            if (monitor2 != null) {
                monitor2.getRxCounter().onAudioReceived(uid, size);
            }
            if (FirstFrameTracker.getInstance().trySetSecondFlag(uid, 0) && this.config != null) {
                EventReporter.report(new FirstPacketEvent(String.valueOf(this.config.channel), String.valueOf(uid), 0));
            }
        }
    }

    @Override
    public void onReceiveVideo(byte[] data, long uid, int frameType, int height, int width, boolean keyFrame) {
        // Incoming video is dropped unless a session is started.
        if (started.get()) {
            videoEngine.onReceiveFrame(uid, frameType, data, height, keyFrame);
            if (monitor2 != null) {
                monitor2.getRxCounter().onVideoReceived(uid, height);
            }

        }
    }
}

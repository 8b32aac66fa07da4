package com.netease.nrtc.engine.impl;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;

import com.netease.nrtc.NrtcReport;
import com.netease.nrtc.compat.CompatManager;
import com.netease.nrtc.compat.ConfigKeys;
import com.netease.nrtc.debug.INrtcDebugLocalEncodeDecodeVideo;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcLiveCompositingLayout;
import com.netease.nrtc.report.StatsCollector;
import com.netease.nrtc.event.function.FunctionApi;
import com.netease.nrtc.report.apicall.FunctionEventTracker;
import com.netease.nrtc.event.packet.FirstRemoteAudioPacketReceivedEvent;
import com.netease.nrtc.internal.ClientSocks5Info;
import com.netease.nrtc.internal.LoginExtraConfig;
import com.netease.nrtc.internal.NEMediaEngine;
import com.netease.nrtc.internal.NEMediaEngineConfig;
import com.netease.nrtc.internal.NEMediaEngineSink;
import com.netease.nrtc.internal.PublishVideoProfile;
import com.netease.nrtc.monitor.MonitorEvents;
import com.netease.nrtc.monitor.RtcStatsMonitor;
import com.netease.nrtc.rec.Recorder;
import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.common.EglContextWrapper;
import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.utility.NetworkMonitor;
import com.netease.nrtc.utility.SdkEnvironmentLogger;
import com.netease.nrtc.utility.net.ConnectivityMonitor;
import com.netease.nrtc.utility.net.NetworkInfo2;
import com.netease.nrtc.utility.video.VideoQualityManager;
import com.netease.nrtc.video.EncodeStatsUpdater;
import com.netease.nrtc.video.engine.VideoEngine;
import com.netease.nrtc.video.engine.VideoListener;
import com.netease.nrtc.voice.AudioEngine;
import com.netease.nrtc.voice.AudioEventListener;
import com.netease.nrtc.voice.AudioMixing;
import com.netease.nrtc.voice.device.manager.AudioDeviceManager;
import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Size;
import com.netease.yunxin.base.utils.StringUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RtcEngineImpl extends IRtcEngine implements NativeFrameBridge, NEMediaEngineSink, Recorder.RecordListener, Recorder.RecordController, VideoQualityManager.ChannelListener, ConnectivityMonitor.NetworkListener, VideoListener, AudioEventListener, AudioDeviceManager.AudioDeviceListener {

    private int role;
    boolean multiMode;
    private boolean fpsReported;
    boolean liveMode;
    String anchorId;
    private int frameRate;
    private RtcLiveCompositingLayout liveCompositingLayout;
    private boolean audioHighQuality;
    private boolean serverLiveRecord;
    private int encryptType;
    private String encryptKey;
    private boolean autoRotate;
    private boolean mirrorEnabled;
    volatile boolean releasing;
    volatile boolean leaving;
    private EglContextWrapper eglContext;
    private boolean serverAudioRecord;
    private boolean serverVideoRecord;
    private boolean serverRecordSpeaker;
    private int serverRecordMode;
    RtcConfig config;
    NEMediaEngine mediaEngine;
    private Recorder recorder;
    AudioEngine voiceEngine;
    long[] userIds;
    int[] userStates;
    VideoEngine videoEngine;
    private int defaultAudioCodec;
    private int defaultVideoCodec;
    private int callMode2;
    private int extraMode;
    private boolean extraFlag;
    private int extraValue;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    private EngineSession session = new EngineSession();
    private AtomicInteger engineState = new AtomicInteger(1);
    private AtomicInteger connectStatus = new AtomicInteger(0);
    AtomicBoolean pendingRelease = new AtomicBoolean(false);
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private AtomicInteger reconnectCount = new AtomicInteger(0);
    private AtomicBoolean destroyed = new AtomicBoolean(false);
    private boolean videoEnabled = false;
    boolean featureFlag = false;

    private String channelLabel = "";
    int audioJitterType = 2;
    int bweMode = 1;
    final List listeners = new ArrayList(3);

    private int connectionType = 0;
    private int mixMode = 2;

    Handler handler;
    IRtcEventHandler eventHandler;
    private String appKey;

    private AudioDeviceManager audioDevice;
    private NetworkMonitor monitor;

    private final RtcStatsMonitor monitor2;
    private EncodeStatsUpdater videoCapture;

    private INrtcDebugLocalEncodeDecodeVideo debugCodec;


    /**
     * Only acts in engine state 3. When a reconnect is needed, the count is bumped, the destroyed
     * flag is cleared and the relogin result becomes the initialized flag; connect status is set
     * to 3 only on success. When no reconnect is needed, the engine is marked destroyed. Returns
     * the current initialized flag in every case.
     */
    private boolean tryRelogin() {

        if (this.engineState.get() == 3) {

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
     * A run-time NET_PROXY value takes precedence over the configured proxies. Configured proxies
     * are joined with "," and empty entries are skipped, so ["a", "", "b"] becomes "a,b".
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
        // A run-time NET_TURN value replaces the whole configured TURN list with a single group
        // holding that one entry.
        if (CompatManager.isEnabled(ConfigKeys.NET_TURN)) {
            // 优先使用run-time参数
            this.config.turn = new ArrayList<>();
            List<String> aItem = new ArrayList<>();
            aItem.add((String) CompatManager.getRaw(ConfigKeys.NET_TURN));
            this.config.turn.add(aItem);
        }
        // TURN groups are joined with "#" and the entries inside a group with ",", so
        // [["a","b"],["c"]] becomes "a,b#c". A group with no non-empty entries still adds its
        // separator.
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

        int isp = 0;
        // Only an operator code starting with "460" gives an ISP value: the digits after that
        // prefix are parsed, so "46001" gives 1. Anything else leaves the ISP at 0.
        if (StringUtils.isNotEmpty(imsi) && imsi.startsWith("460")) {
            String aIsp = imsi.substring(3);
            if (StringUtils.isDigitsOnly(aIsp)) {
                isp = Integer.parseInt(aIsp);
            }
        }

        NEMediaEngineConfig mediaConfig = new NEMediaEngineConfig();
        mediaConfig.setClientType(this.config.userType);
        mediaConfig.setAppType(this.config.appKeyChannel);
        // An empty proxy is first set as null and turns proxy checking off.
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
        mediaConfig.setLogPath(StringUtils.isEmpty(this.appKey) ? "" : this.appKey);
        mediaConfig.setLogFileName("nrtc_engine");

        mediaConfig.setLogLevel(getRoomState());
        mediaConfig.setVideoParameter(defaultVideoCodec);

        mediaConfig.setVideoResolution(resolveVideoDecodeRes());

        mediaConfig.setAudioParameter(defaultAudioCodec);
        mediaConfig.setVoipMode(this.videoEnabled);
        mediaConfig.setAudience(isAudience());
        mediaConfig.setEncryptToken(new String(this.config.encryptToken));
        mediaConfig.setEncryptType(this.config.encrypt_type);
        mediaConfig.setNetType(NetworkInfo2.getNetType(EngineConfig2.appContext));
        mediaConfig.setIspType(isp);
        mediaConfig.setOsType(EngineConfig2.logLevel);

        // The screen resolution is sent only when the version code is 1011 or higher.
        if (versionCode() >= 1011) {
            mediaConfig.setScreenResolution(getScreenLevel());
        }
        mediaConfig.setSupportAudioRecord(this.serverAudioRecord);
        mediaConfig.setSupportVideoRecord(this.serverVideoRecord);
        mediaConfig.setRecordType(this.serverRecordMode);
        mediaConfig.setHostSpeaker(this.serverRecordSpeaker);
        mediaConfig.setMeetingMode(this.multiMode);
        mediaConfig.setBypassIsHost(!StringUtils.isEmpty(this.anchorId));
        mediaConfig.setSupportBypassRtmp(this.multiMode && this.liveMode);
        mediaConfig.setBypassRtmpUrl(this.anchorId);
        if (this.liveCompositingLayout != null) {
            mediaConfig.setParticipantMode(this.liveCompositingLayout.mode);
            mediaConfig.setLayoutString(this.liveCompositingLayout.extraInfo);
        }
        mediaConfig.setSupportBypassRtmpRecord(this.serverLiveRecord);
        mediaConfig.setAudioSampleRate(this.audioHighQuality);
        mediaConfig.setAudioJitterBufferType(this.audioJitterType);
        mediaConfig.setLogCallback(false);

        // The TURN and proxy values are set a second time here, and this time the proxy is passed
        // even when empty. These later calls win over the earlier ones.
        mediaConfig.setTurnIp(turnBuilder.toString());
        mediaConfig.setProxyIp(proxy);

        mediaConfig.setNewQos(bweMode == 1);

        // These two values are overwritten a few lines below by the CompatManager values, whose
        // defaults are 80, 120, 400 and 1.
        mediaConfig.setAvSyncMode(EngineConfig2.defaultMediaOption);
        mediaConfig.setVideoStuckThreshold(EngineConfig2.defaultMediaOption);

        mediaConfig.setAudioStuck20msThreshold((Integer) CompatManager.getValue(ConfigKeys.STATISTIC_20_STUCK_THD, 80));
        mediaConfig.setAudioStuck60msThreshold((Integer) CompatManager.getValue(ConfigKeys.STATISTIC_60_STUCK_THD, 120));
        mediaConfig.setVideoStuckThreshold((Integer) CompatManager.getValue(ConfigKeys.VIDEO_STATISTIC_STUCK_THD, 400));
        mediaConfig.setAvSyncMode((Integer) CompatManager.getValue(ConfigKeys.AVSYNC_MODE, 1));

        mediaConfig.setVideoLoopback(this.autoRotate);

        mediaConfig.setAudioLoopback(this.mirrorEnabled);

        mediaConfig.setPublishFallbackOption(this.mixMode);

        mediaConfig.setReproxyAddrs(this.config.reproxy);

        return mediaConfig;
    }

    private void applyVideoEvent(int event) {
        onLiveEvent2(event);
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
        onDisconnectServer(mode);
    }

    private boolean isLocalAudioReady() {

        if (isCallActive() && this.liveMode) {
            return true;
        }

        return false;
    }

    private boolean isCallActive() {

        return this.multiMode;
    }


    /**
     * Reads the event handler captured when the task was built, and dispatch is skipped when that
     * handler is null, so every posted callback is null-safe.
     */
    abstract static class HandlerTask implements Runnable {
        private IRtcEventHandler handler;

        public HandlerTask(IRtcEventHandler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            final IRtcEventHandler handler = this.handler;
            if (handler != null) {
                dispatch(handler);
            }
        }

        abstract void dispatch(IRtcEventHandler handler);
    }

    /**
     * Returns 0 when the engine pushed the frame and -1 when it refused it. With no media engine
     * the frame is dropped and 0 is still returned.
     */
    @Override
    public int fillAudioFrame(long recordId, WrappedNativeAudioFrame data) {

        if (this.mediaEngine != null) {
            boolean res = this.mediaEngine.pushAudioFrame(data);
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

            WrappedNativeAudioFrame wrappedNativeAudioFrame = this.mediaEngine.pullAudioFrame(userId, count);

            // Only the first normal frame per user sets the first flag, and only then is the first
            // remote audio packet event reported.
            if (wrappedNativeAudioFrame != null && wrappedNativeAudioFrame.isNormal()) {

                if (StatsCollector.getInstance().trySetFirstFlag(userId, 0)) {

                    if (config != null) {
                        FirstRemoteAudioPacketReceivedEvent event = new FirstRemoteAudioPacketReceivedEvent(config.channel, userId, 0);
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
    public void onVideoSenderCodecChanged(int codecType) {
        Trace.i("RtcEngineImpl", "onVideoSenderCodecChanged->" + codecType);
        ThreadUtils.runOnUiThread(() -> updateOveruseThreshold(codecType));
    }

    @Override
    public void onProtocolIncompatible(int protocolCode, int notifyCode) {
        postEvent(handler, new HandlerTask(eventHandler) {
            @Override
            public void dispatch(IRtcEventHandler handler) {
                handler.onProtocolIncompatible(protocolCode, notifyCode);
            }
        });
    }

    @Override
    public void onNetStatusChanged(int code, int delay, Set netStatus, boolean active) {
        handleNetStatusChanged(code, delay, netStatus, active);
    }

    @Override
    public void onAudioDeviceEvent(final int code, final String msg) {
        Trace.i("RtcEngineImpl", "onAudioDeviceEvent->" + code + "#" + msg);
        postEvent(handler, new HandlerTask(eventHandler) {
            @Override
            public void dispatch(IRtcEventHandler handler) {
                handler.onAudioDeviceEvent(code, msg);
            }
        });
    }

    @Override
    public void onUserStatusResult(final int cmd, long[] uidList, int[] stateList, final int mode) {
        // The count in cmd must not exceed either list; otherwise the whole result is dropped and
        // no event is posted.
        if (uidList.length < cmd || stateList.length < cmd) {
            return;
        }
        // The cached arrays are reused when they are already long enough. They are reallocated
        // only when missing or shorter than cmd, so slots past cmd may keep entries from an
        // earlier call.
        if (this.userIds == null || this.userStates == null || this.userIds.length < cmd) {
            this.userIds = new long[cmd];
            this.userStates = new int[cmd];
        }
        for (int i = 0; i < cmd; i++) {
            long uid = uidList[i];
            int state = stateList[i];
            // A uid of 0 stands for the local user and is replaced by the configured user id.
            if (uid == 0) {
                uid = this.config.userId;
            }
            this.userIds[i] = uid;
            this.userStates[i] = state;
        }
        // The handler gets the shared arrays, not copies, so a later result can overwrite them
        // before this task runs.
        postEvent(handler, new HandlerTask(eventHandler) {
            @Override
            public void dispatch(IRtcEventHandler handler) {
                handler.onGetUserStatusResult(cmd, userIds, userStates, mode);
            }
        });
    }

    @Override
    public void onLowStorageSpaceWarning(final long bytes) {
        Trace.e("RtcEngineImpl", "onLowStorageSpaceWarning ->" + bytes);
        postEvent(handler, new HandlerTask(eventHandler) {
            @Override
            public void dispatch(IRtcEventHandler handler) {
                handler.onLowStorageSpaceWarning(bytes);
            }
        });
        // Below 10 MiB (10485760 bytes) the recorder is disposed after the warning is posted.
        // Above that, only the warning is sent.
        if (bytes < 10 * 1024 * 1024) {

            this.recorder.dispose2();
        }
    }

    @Override
    public void onFrameResolutionChanged(final long uid, final int width, final int height, final int degree) {
        Trace.i("RtcEngineImpl", "onFrameResolutionChanged->" + uid + "#" + width + "x" + height + ":" + degree);
        postEvent(handler, new HandlerTask(eventHandler) {
            @Override
            public void dispatch(IRtcEventHandler handler) {
                handler.onFrameResolutionChanged(uid, width, height, degree);
            }
        });
    }

    @Override
    public void onVideoDeviceEvent(final long uid, final int code, final String msg) {
        Trace.i("RtcEngineImpl", "onVideoDeviceEvent->" + uid + "#" + code + "#" + msg);
        if (code == 5) {
            FunctionApi callApi = new FunctionApi(FunctionEventTracker.CAMERA, true);
            NrtcReport.addEvent(callApi);
        } else if (code == 4) {
            FunctionApi callEndEvent = new FunctionApi(FunctionEventTracker.CAMERA, false);
            NrtcReport.addEvent(callEndEvent);
        } else if (code == 10 || code == 11) {
            MonitorEvents.mark(MonitorEvents.VIDEO_DEVICE_EVENT);
        }
        postEvent(handler, new HandlerTask(eventHandler) {
            @Override
            public void dispatch(IRtcEventHandler handler) {
                handler.onVideoDeviceEvent(code, msg);
            }
        });
    }


    @Override
    public void onAVRecordingStart(final long uid, final String file) {

        // A uid of 0 stands for the local user and is reported with the configured user id.
        final long useId = uid == 0 ? this.config.userId : uid;
        Trace.i("RtcEngineImpl", "onAVRecordingStart ->" + uid);
        postEvent(handler, new HandlerTask(eventHandler) {
            @Override
            public void dispatch(IRtcEventHandler handler) {
                handler.onAVRecordingStart(useId, file);
            }
        });
    }

    @Override
    public void onSnapshot(final long uid, final boolean success, final String path) {
        Trace.i("RtcEngineImpl", "onSnapshot->" + uid + "#" + success);
        postEvent(handler, new HandlerTask(eventHandler) {

            @Override
            public void dispatch(IRtcEventHandler handler) {
                handler.onSnapshot(uid, success, path);
            }
        });
    }

    @Override
    public void onAudioMixingProgress(AudioMixing audioMixing) {
        // A null mixing object is reported as -1 for both the position and the duration.
        final long sOffset = audioMixing == null ? -1 : audioMixing.getCurrentMs();
        final long sDur = audioMixing == null ? -1 : audioMixing.getDurationMs();
        postEvent(handler, new HandlerTask(eventHandler) {

            @Override
            public void dispatch(IRtcEventHandler handler) {
                handler.onAudioMixingTimestampUpdate(sOffset, sDur);
            }
        });
    }

    @Override
    public void onAudioRecordingStart(String file) {
        Trace.i("RtcEngineImpl", "onAudioRecordingStart");
        postEvent(handler, new HandlerTask(eventHandler) {
            @Override
            public void dispatch(IRtcEventHandler handler) {
                handler.onAudioRecordingStart(file);
            }
        });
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
    public void onChange(boolean existAudioActive, boolean existVideoActive, boolean lostAudioActive, int state) {

        // Bitrate is only recalculated while the engine state is 3; in any other state the change
        // notification is dropped.
        if (this.engineState.get() != 3) {

            return;
        }

        // A recalculation runs only when the flag is lost and the state is not active. The engine
        // returns a bitrate that is multiplied by 1000 before it is stored, so a result of 500 is
        // stored as 500000.
        if (lostAudioActive && !SdkEnvironmentLogger.isActiveState(state)) {

            //获取sdk设置的视频码率
            Size size = VideoQualityManager.getInstance().getVideoSize(state);
            PublishVideoProfile profile = new PublishVideoProfile(state, size.getWidth(), size.getHeight(), frameRate);
            int bitrate = this.mediaEngine.calculateVideoBitrate(profile, NetworkInfo2.getNetType(EngineConfig2.appContext));
            VideoQualityManager.getInstance().setBitrate(bitrate * 1000, state);
            Trace.i("RtcEngineImpl", "onChange : video bitrate : " + bitrate + " , type:" + state + " , w : " + size.getWidth() + " , h : " + size.getHeight() + " , r : " + this.frameRate);

        }
    }


    @Override
    public void onVideoData(final byte[] data, final int msgType, final int len, final int width, final int height, final int rotate) {

        if (mediaEngine == null) {
            return;
        }

        // data intercepted by the debug codec is not forwarded to the media engine
        if (!debugCodec.onReceiveVideo(data, msgType, len, width)) {
            this.mediaEngine.sendVideoData(data, msgType, len, width, height, rotate);
        }
        if (monitor2 != null) {
            monitor2.getVideoStats().update(len, msgType);
        }
        if (videoCapture != null) {
            videoCapture.recordFrame(len, msgType);
        }
    }

    @Override
    public boolean registerAvRecording(final long userId, final long channelId) {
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
    public boolean onAudioFrameFilter(AudioFrame frame) {
        MonitorEvents.mark(MonitorEvents.AUDIO_FRAME_FILTER);
        // With no event handler, audio frames pass the filter (true), while the video filters
        // below return false.
        return eventHandler == null || eventHandler.onAudioFrameFilter(frame);
    }

    @Override
    public boolean onVideoFrameFilter(VideoFrame frame, boolean isReverse1) {
        MonitorEvents.mark(MonitorEvents.VIDEO_FRAME_FILTER);

        if (this.eventHandler != null) {
            return this.eventHandler.onVideoFrameFilter(frame, isReverse1);
        } else {
            return false;
        }


    }

    @Override
    public boolean onVideoFramesFilter(com.netease.nrtc.sdk.video.VideoFrame sourceImage, com.netease.nrtc.sdk.video.VideoFrame[] image, VideoFilterParameter filterParameter) {
        MonitorEvents.mark(MonitorEvents.VIDEO_FRAME_FILTER);

        if (this.eventHandler != null) {
            return this.eventHandler.onVideoFrameFilter(sourceImage, image, filterParameter);
        } else {
            return false;
        }
    }

    @Override
    public void onConnectionTypeChanged(final int type) {
        Trace.i("RtcEngineImpl", "onConnectionTypeChanged (" + type + ")");
        connectionType = type;
        postEvent(this.handler, new HandlerTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler handler) {
                handler.onConnectionTypeChanged(type);
            }
        });

        if (this.config != null) {

            // Type 70 is still stored and reported to the handler, but it never reaches the media
            // engine and never triggers a relogin.
            if (type == 70) {
                return;
            }
            // The network type is only pushed to the media engine while the engine state is 3.
            if (this.engineState.get() == 3) {

                this.mediaEngine.setNetworkType(type);
            }

            tryRelogin();
        }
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
    public void onRequestKeyFrame(final long receiver, final int type) {
        ThreadUtils.runOnThread(this.handler, () -> handleKeyFrameRequest(type, receiver));
    }

    @Override
    public void onAVRecordingCompletion(final long uid, final String file) {
        // A uid of 0 is reported with the configured user id, the same as at recording start.
        final long useId = uid == 0 ? this.config.userId : uid;
        Trace.i("RtcEngineImpl", "onAVRecordingCompletion ->" + uid);
        postEvent(handler, new HandlerTask(eventHandler) {
            @Override
            public void dispatch(IRtcEventHandler handler) {
                handler.onAVRecordingCompletion(useId, file);
            }
        });
    }

    @Override
    public void onAudioRecordingCompletion(String file) {
        Trace.i("RtcEngineImpl", "onAudioRecordingCompletion");
        postEvent(handler, new HandlerTask(eventHandler) {
            @Override
            public void dispatch(IRtcEventHandler handler) {
                handler.onAudioRecordingCompletion(file);
            }
        });
    }

    @Override
    public boolean applyRemoteAudioMute(long uid) {
        // Remote audio is muted only in multi mode with role 1; in every other case the user is
        // unmuted.
        boolean muted = this.multiMode && this.role == 1;
        return this.voiceEngine.muteRemoteUser(uid, muted);
    }

    @Override
    public void onAudioMixingEvent(final int event) {
        Trace.i("RtcEngineImpl", "onAudioMixingEvent->" + event);
        postEvent(handler, new HandlerTask(eventHandler) {
            @Override
            public void dispatch(IRtcEventHandler handler) {
                handler.onAudioMixingEvent(event);
            }
        });
    }

    @Override
    public void onFirstVideoFrameAvailable(final long uid) {
        Trace.i("RtcEngineImpl", "onFirstVideoFrameAvailable->" + uid);
        postEvent(handler, new HandlerTask(eventHandler) {
            @Override
            public void dispatch(IRtcEventHandler handler) {
                handler.onFirstVideoFrameAvailable(uid);
            }
        });
    }

    @Override
    public void onVideoRotationChanged(final long uid, final int degree) {
        // Rotation changes are only forwarded after fpsReported is set; earlier ones are dropped.
        if (fpsReported) {
            postEvent(handler, new HandlerTask(eventHandler) {
                @Override
                void dispatch(IRtcEventHandler handler) {
                    handler.onVideoRotationChanged(uid, degree);
                }
            });
        }
    }

    @Override
    public void onNetUserNotify(long uid) {

        ThreadUtils.runOnThread(this.handler, () -> notifyNetUser(uid));
    }


    @Override
    public synchronized int disableVideo() {
        Trace.i("RtcEngineImpl", "disable video");
        if (videoEnabled) {
            videoEnabled = false;
            if (this.engineState.get() == 3) {
                // 切换到纯音频模式
                switchToAudioMode();
            }
            applyRole();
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
}

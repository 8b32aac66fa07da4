package com.netease.nrtc.engine.impl;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;

import com.netease.nrtc.NrtcReport;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.IRtcRoomServerHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.internal.NEMediaEngine;
import com.netease.nrtc.internal.NEMediaEngineSink;
import com.netease.nrtc.internal.RemoteSubscribeLocalInfo;
import com.netease.nrtc.internal.StateHolder;
import com.netease.nrtc.monitor.MonitorEvents;
import com.netease.nrtc.monitor.RtcStatsMonitor;
import com.netease.nrtc.rec.Recorder;
import com.netease.nrtc.report.StatsCollector;
import com.netease.nrtc.report.apicall.ApiCallEvent;
import com.netease.nrtc.report.apicall.FunctionEventTracker;
import com.netease.nrtc.report.filerate.FileRateEvent;
import com.netease.nrtc.sdk.audio.IPlayAudioCallBack;
import com.netease.nrtc.sdk.audio.IRemoteAudioCallBack;
import com.netease.nrtc.utility.SdkEnvironmentLogger;
import com.netease.nrtc.utility.channel.ChannelWatcher;
import com.netease.nrtc.utility.net.NetworkWatcher;
import com.netease.nrtc.video.engine.VideoEngine;
import com.netease.nrtc.video.engine.VideoListener;
import com.netease.nrtc.voice.AudioEventListener;
import com.netease.nrtc.voice.AudioEngine;
import com.netease.nrtc.voice.effect.AudioEffectLoader;
import com.netease.nrtc.voice.device.manager.AudioDeviceManager;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Checker;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Engine core that receives native media callbacks, forwards them to the app's event handler and
 * holds publish, subscribe and audio state. engineState is checked against 1 (before joining a
 * channel) and 3 (running).
 */
public class RtcEngineImpl extends IRtcEngine implements NativeFrameBridge, NEMediaEngineSink, Recorder.RecordListener, Recorder.RecordController, ChannelWatcher.ChannelListener, NetworkWatcher.NetworkListener, VideoListener, AudioEventListener, AudioDeviceManager.AudioDeviceListener {

    /* -- 状态 -- */
    private AtomicInteger engineState = new AtomicInteger(1);
    private AtomicInteger connectStatus = new AtomicInteger(0);
    AtomicBoolean started = new AtomicBoolean(false);
    boolean multiMode;
    boolean liveMode;
    String anchorId;

    /* -- 核心引擎 -- */
    NEMediaEngine mediaEngine;
    AudioEngine voiceEngine;
    VideoEngine videoEngine;
    RtcConfig config;

    /* -- 辅助引擎 -- */
    private SignDog dog = new SignDog();
    private AudioEffectLoader audioEffectLoader;

    /* -- 用户状态 --*/
    Map remoteUsers;
    volatile boolean mediaEngineActive;
    private boolean videoEnabled = false;
    private volatile int callMode = 0;

    /* -- 订阅相关 -- */
    int defaultSubscribeType = 1;
    Map remoteSubscribeInfos = new ConcurrentHashMap(6);
    final List<RemoteSubscribeLocalInfo> listeners = new ArrayList<>(3);

    /* -- 发布相关 -- */
    private StateHolder publishConfig = new StateHolder();
    private boolean autoSubscribe = true;
    private int defaultVideoCodec;

    /* -- 回调相关 -- */
    IRtcEventHandler eventHandler;
    Handler handler;

    /* -- 其他 -- */
    private String appKey;
    private WifiManager.WifiLock wifiLock;
    private AudioDeviceManager audioDevice;
    private final RtcStatsMonitor monitor2;

    // Delivers an event to the event handler, skipping it when no handler is set.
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
    public void onRemotePublishVideo(long uid, ArrayList remoteSubTypeList) {
        if (SdkEnvironmentLogger.isNullOrEmpty(remoteSubTypeList)) {
            Trace.i("RtcEngineImpl", -300000L, "remote publish video ， but type list is empty  ");
            return;
        }
        int[] typeList = new int[remoteSubTypeList.size()];
        int[] subTypeArray = new int[remoteSubTypeList.size()];
        for (int i = 0; i < remoteSubTypeList.size(); i++) {
            // Fills two separate arrays from one list. typeList goes into the posted event and
            // subTypeArray is used for stats and subscription, so neither user ever shares the
            // other's array. Every element must be an Integer, or the cast throws.
            subTypeArray[i] = typeList[i] = (Integer) remoteSubTypeList.get(i);
        }
        updateUserStats(true, uid, true, subTypeArray, false, -1);

        // -1 means "do not subscribe". It stays -1 when video is disabled, or when auto-subscribe
        // is off and the user has no stored subscribe info.
        int finalType = -1;
        if (videoEnabled) {
            // With auto-subscribe on, a type is picked from what the remote user publishes.
            // Otherwise the type the app stored earlier for this uid is reused.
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
            int rs = queryMediaEngine(uid, finalType);
            Trace.i("RtcEngineImpl", -300000L, "remote publish video ，" +
                    " so subscribe , result : " + rs + " , uid : " + uid + " ,auto :" + autoSubscribe + " ,type : " + finalType);
        }
        // Outside multi mode, the local state above still updates but the app gets no callback.
        // The same gating applies to every result callback below.
        if (!multiMode) {
            return;
        }
        postEvent(handler, new RemotePublishVideoEvent(this, eventHandler, uid, typeList));
    }

    @Override
    public void onRemoteSubscribeCallback(ArrayList onRemoteSubScribeMessages) {
        // newSubTypeList starts as the full incoming list and loses every entry already known.
        // unSubTypeList collects known entries that are missing from the incoming list. Both rely
        // on RemoteSubscribeLocalInfo equality. For example, known {A,B} and incoming {B,C} give
        // new {C} and unsubscribed {A}.
        ArrayList<RemoteSubscribeLocalInfo> newSubTypeList = new ArrayList<>(onRemoteSubScribeMessages);
        ArrayList<RemoteSubscribeLocalInfo> unSubTypeList = new ArrayList<>();

        synchronized (listeners) {
            for (RemoteSubscribeLocalInfo info : listeners) {
                if (!onRemoteSubScribeMessages.contains(info)) {
                    unSubTypeList.add(info);
                } else {
                    newSubTypeList.remove(info);
                }
            }
            // The listeners list is replaced wholesale under its lock, so the next callback diffs
            // against exactly this message set.
            listeners.clear();
            listeners.addAll(onRemoteSubScribeMessages);
        }

        // The engine calls run outside the lock on the computed copies. Invalid video types are
        // logged and skipped, not applied.
        for (RemoteSubscribeLocalInfo info : newSubTypeList) {
            if (SdkEnvironmentLogger.isInvalidType(info.getVideoType())) {
                Trace.e("RtcEngineImpl", -300000L, "onRemoteSubscribeCallback " +
                        "，newSubTypeList ,type is invalid , " + info);
                continue;
            }
            videoEngine.setLocalStreamSubscribed(true, info.getVideoType());
        }

        for (RemoteSubscribeLocalInfo info : unSubTypeList) {
            if (SdkEnvironmentLogger.isInvalidType(info.getVideoType())) {
                Trace.e("RtcEngineImpl", -300000L, "onRemoteSubscribeCallback " +
                        "，unSubTypeList ,type is invalid , " + info);
                continue;
            }
            videoEngine.setLocalStreamSubscribed(false, info.getVideoType());
            // Only removals are reported to the monitor. New subscriptions are not.
            if (monitor2 != null) {
                monitor2.onVideoUnsubscribed(info.getVideoType());
            }
        }

    }

    @Override
    public void onRemoteUnpublishVideo(long uid) {
        updateUserStats(false, uid, true, null, false, -1);

        int rs = queryUserState(uid);
        Trace.i("RtcEngineImpl", -300000L, "remote un publish video ，" +
                " so un subscribe , result = " + rs + " , uid = " + uid);
        if (!multiMode) {
            return;
        }
        postEvent(handler, new RemoteUnpublishVideoEvent(this, eventHandler, uid));
    }

    @Override
    public void onRemoteUnsubscribeCallback() {

        // Clears every local-stream subscription. The monitor gets -1, which stands for all types.
        synchronized (listeners) {
            for (RemoteSubscribeLocalInfo info : listeners) {
                videoEngine.setLocalStreamSubscribed(false, info.getVideoType());
            }
            listeners.clear();
        }
        if (monitor2 != null) {
            monitor2.onVideoUnsubscribed(-1);
        }
    }

    @Override
    public void onRequestChangeVideoBitrate(final int width, final int height, final float fps, final int bitrate) {
        // Posted to the UI thread, so the native callback thread never runs the config change
        // itself.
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
                monitor2.getAudioStats().onAudioSignal(time);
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
        // Only a zero code changes mediaEngineActive. Failed results leave the previous value.
        if (code == 0) {
            mediaEngineActive = true;
        }
        if (!multiMode) {
            return;
        }
        postEvent(handler, new SubscribeAudioResultEvent(this, eventHandler, code));
    }

    @Override
    public void onSubscribeVideoResult(long uid, int type, int code) {
        NrtcReport.addEvent(new ApiCallEvent(FunctionEventTracker.setVideoSub, "1", String.valueOf(type), String.valueOf(uid)));
        // Stats and the remote channel are touched only on success with a valid type. The API call
        // event is reported whatever the code.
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
            mediaEngineActive = false;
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
        voiceEngine.resumeAudio();
        return 0;
    }

    @Override
    public synchronized int playAudioEffect(int id, int loopback, boolean sendEnabled, float volume) {
        if (this.isAudience()) {
            Trace.i("RtcEngineImpl", "audience unsupported playAudioEffect");
            return -501;
        }
        MonitorEvents.record(MonitorEvents.PLAY_AUDIO_EFFECT);

        // Volume is clamped to [0, 1] before it reaches the audio engine. For example, 1.5 becomes
        // 1 and -0.2 becomes 0.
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
        // Publishing needs the running state (3). In any other state it fails with -1 before the
        // publish state is checked.
        if (engineState.get() != 3) {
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
        // length counts samples of two bytes each, so the buffer must hold at least length*2
        // bytes. For example, 480 samples need 960 bytes. A null buffer or a short buffer throws
        // before any state check.
        Checker.checkArgument((length << 1) <= buff.length, "audio data samples " +
                "illegality");
        // Returns -1 when not started and -2 when there is no voice engine. The monitor event is
        // recorded only once the engine is started.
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
        NrtcReport.addEvent(new FileRateEvent(appKey, this.config.channel, rate, suggest));
    }

    @Override
    public synchronized boolean registerPlayAudioCallBack(IPlayAudioCallBack iPlayAudioCallBack) {
        if (voiceEngine == null) {
            Trace.w("RtcEngineImpl", "register play audio call back , " +
                    "but voe is null ,  callback :" + iPlayAudioCallBack);
            // With no voice engine, registration "succeeds" only when clearing with a null
            // callback. The same rule applies to a uid that is not a remote user.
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
        // A uid of -1 asks about all remote users, skipping the local userId. The result is true
        // only if none of them has active audio.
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
        voiceEngine.pauseAudio();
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
        // Error codes go to the result callback when one is given: 300 means not live mode, 301
        // means no anchor id, 400 means the send threw.
        if (!liveMode) {
            if (result != null) {
                result.onResult(300, "not in live mode");
            }
            Trace.e("RtcEngineImpl", "setAsMainArea not live mode ");
            return;
        }
        if (TextUtils.isEmpty(anchorId)) {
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
        // Clamped to [0, 1], then rounded to one decimal. For example, 0.46 gives round(4.6) = 5,
        // so 0.5. A value of 0.44 gives 0.4.
        volume = ((volume < 0) ? 0 : volume);
        volume = ((volume > 1) ? 1 : volume);
        volume = Math.round(volume * 10.0F) / 10.0F;
        return voiceEngine.setAudioMixingPlaybackVolume(volume);
    }

    @Override
    public int setAudioMixingSendVolume(float volume) {
        MonitorEvents.record(MonitorEvents.SET_AUDIO_MIXING_SEND_VOLUME);
        // Same clamping and one-decimal rounding as the playback volume.
        volume = ((volume < 0) ? 0 : volume);
        volume = ((volume > 1) ? 1 : volume);
        volume = Math.round(volume * 10.0F) / 10.0F;
        return voiceEngine.setAudioMixingSendVolume(volume);
    }

    @Override
    public synchronized int setAutoPublish(boolean autoPublish, boolean autoSubscribe) {
        // Only allowed in state 1, before joinChannel. Later calls return -1 and change nothing.
        if (engineState.get() != 1) {
            Trace.e("RtcEngineImpl", -300000L, "setAutoPublish err , must before joinChannel");
            return -1;
        }
        // The flag pair is encoded for the monitor: both true gives 1, sub only gives 2, pub only
        // gives 3, neither gives 4.
        int value = 1;
        if (!autoPublish && autoSubscribe) {
            value = 2;
        } else if (autoPublish && !autoSubscribe) {
            value = 3;
        } else if (!autoPublish) {
            value = 4;
        }
        MonitorEvents.record(MonitorEvents.SET_AUTO_PUBLISH, value);
        publishConfig.setAutoPublish(autoPublish);
        publishConfig.setAutoSubscribe(autoSubscribe);
        Trace.i("RtcEngineImpl", -300000L, "setAutoPublish , autoPub = " + autoPublish
                + ", autoSub = " + autoSubscribe);

        return 0;
    }

    @Override
    public int setChannelProfile(int mode) {
        Trace.i("RtcEngineImpl", "setChannelProfile " + mode);
        // Only profiles 0 and 1 are accepted. The monitor records them as 1 and 2. A bad profile
        // is recorded nowhere, and it returns -400 before the running check.
        if (mode != 0 && mode != 1) {
            Trace.e("RtcEngineImpl", "setVideoQualityStrategy error: profile is illegality");
            return -400;
        }
        MonitorEvents.record(MonitorEvents.SET_CHANNEL_PROFILE, mode + 1);
        // The profile cannot change while running (state 3), so that call returns -500. The value
        // is mirrored into EngineConfig2.mediaState.
        if (engineState.get() == 3) {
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
        // Each direction is on only when mixing is enabled and that direction is allowed.
        // Disabling turns both off.
        return voiceEngine.setVoiceProcessing(enabled && canAddToSendStream,
                enabled && canAddToPlayStream);
    }

    @Override
    public int setExternalAudioSource(boolean enabled) {
        NrtcReport.addEvent(new ApiCallEvent(FunctionEventTracker.customAudio, enabled));
        // The audio source can only be switched before start. The result is -1 if started, -2 with
        // no engine, and -3 if the engine refuses.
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
        // Like setAutoPublish, this must be called in state 1. Models rejected by isCustomMode
        // return -1 without being stored.
        if (engineState.get() != 1) {
            Trace.e("RtcEngineImpl", -300000L, "setLocalVideoSimulcastModel err ," +
                    " must before joinChannel");
            return -1;
        }
        if (isCustomMode(model)) {
            Trace.e("RtcEngineImpl", -300000L, "setLocalVideoSimulcastModel param " +
                    "illegal  , see NRtcConstants.Subscribe , mode = " + model);
            return -1;
        }
        // The monitor only tells apart model 0 (recorded as 1) from any other model (recorded as
        // 2).
        MonitorEvents.record(MonitorEvents.SET_LOCAL_VIDEO_SIMULCAST_MODEL, model != 0 ? 2 : 1);
        publishConfig.setSimulcastMode(model);
        Trace.i("RtcEngineImpl", -300000L, "setLocalVideoSimulcastModel , mode = "
                + model);
        return 0;
    }

    @Override
    public synchronized int setMicrophoneMute(boolean mute) {
        NrtcReport.addEvent(new ApiCallEvent(FunctionEventTracker.selfMicMute, mute));
        MonitorEvents.record(MonitorEvents.SET_MICROPHONE_MUTE);
        return voiceEngine.setMicrophoneMute2(mute);
    }

    @Override
    public synchronized void setNewLoginConfig(RtcConfig newConfig) {
        // A relogin is accepted only for the same channel as the current config. A mismatch or a
        // null config on either side is logged and ignored.
        if (this.config == null || newConfig == null || this.config.channel != newConfig.channel) {
            Trace.e("RtcEngineImpl", "relogin but info err , pre : " + this.config + ", new : " + newConfig);
            return;
        }
        this.config = newConfig;
        // Connect status 3 is set before the media engine gets the config rebuilt from newConfig,
        // because buildMediaConfig reads this.config.
        this.connectStatus.set(3);
        Trace.d("Connect-Status-Test-Log", "status : "
                + connectStatus.get());
        mediaEngine.updateConfig(buildMediaConfig());
    }


}

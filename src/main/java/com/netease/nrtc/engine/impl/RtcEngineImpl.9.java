package com.netease.nrtc.engine.impl;

import android.opengl.EGLContext;
import android.os.Handler;
import android.util.LongSparseArray;

import com.netease.nrtc.NrtcReport;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.internal.NEMediaEngine;
import com.netease.nrtc.internal.NEMediaEngineSink;
import com.netease.nrtc.monitor.MonitorEvents;
import com.netease.nrtc.monitor.RtcStatsMonitor;
import com.netease.nrtc.rec.Recorder;
import com.netease.nrtc.report.apicall.ApiCallEvent;
import com.netease.nrtc.report.apicall.FunctionEventTracker;
import com.netease.nrtc.sdk.common.EglContextWrapper;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.utility.EnvironmentUtil;
import com.netease.nrtc.utility.NetworkMonitor;
import com.netease.nrtc.utility.SdkEnvironmentLogger;
import com.netease.nrtc.utility.channel.listener.ChannelListener;
import com.netease.nrtc.utility.network.listener.NetworkListener;
import com.netease.nrtc.video.engine.Resolution;
import com.netease.nrtc.video.engine.VideoEngine;
import com.netease.nrtc.video.engine.VideoListener;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.nrtc.voice.AudioEventListener;
import com.netease.nrtc.voice.AudioEngine;
import com.netease.nrtc.voice.device.manager.AudioDeviceManager;
import com.netease.nrtc.voice.effect.AudioEffectLoader;
import com.netease.yunxin.base.annotation.Privilege;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Checker;
import com.netease.yunxin.base.utils.StringUtils;
import com.netease.yunxin.base.utils.SystemPermissionUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RtcEngineImpl extends IRtcEngine implements NativeFrameBridge,
        NEMediaEngineSink, Recorder.RecordListener, Recorder.RecordController,
        ChannelListener, NetworkListener,
        VideoListener,
        AudioEventListener,
        AudioDeviceManager.AudioDeviceListener {

    /* 配置项 */
    RtcConfig config;
    private int encoderParam = 1;
    private EglContextWrapper eglContext;

    NEMediaEngine mediaEngine;

    /* 状态相关 */
    private AtomicInteger engineState = new AtomicInteger(1);
    AtomicBoolean started = new AtomicBoolean(false);
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private AtomicBoolean destroyed = new AtomicBoolean(false);

    /* 媒体引擎相关 */
    private VideoQualityLimiter bitrateCalculator = new VideoQualityLimiter();
    VideoEngine videoEngine;
    AudioEngine voiceEngine;
    private boolean videoEnabled = false;
    volatile boolean mediaEngineActive;
    volatile boolean released;
    private int audioRecordSource;
    private int audioCodec;
    boolean debugEnabled = false;
    int videoQualityStrategy = 2;

    private int frameRate;

    /* 数据处理相关 */
    private AudioEffectLoader audioEffectLoader;
    private Recorder recorder;

    /* 与渲染对象有关 */
    private AtomicInteger activeChannelId = new AtomicInteger(-1);
    private LongSparseArray pendingPeopleJoins = new LongSparseArray<>();

    Map remoteSubscribeInfos = new ConcurrentHashMap<>(6);
    private int role;
    boolean multiMode;

    final List listeners = new ArrayList<>(3);

    Handler handler;
    IRtcEventHandler eventHandler;

    /* 音频设备相关 */
    private AudioDeviceManager audioDevice;
    private NetworkMonitor monitor;
    private final RtcStatsMonitor monitor2;

    private int mixMode = 2;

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
        // Packages recognised by EnvironmentUtil are checked at PROTECTED privilege, all others at
        // PUBLIC, so the same key can be accepted for one caller and rejected for another.
        Privilege forPrivilege = EnvironmentUtil.isNimOrNrtcPackage(RtcGlobal.appContext) ? Privilege.PROTECTED : Privilege.PUBLIC;
        int index = 0;
        for (String key : keys) {
            if (!RtcParameters.checkPrivilege(key, forPrivilege)) {
                throw new IllegalArgumentException("check parameter [" + key.toUpperCase() + "] privilege failed!");
            }

            if (!RtcParameters.writeSupported(key)) {
                throw new IllegalArgumentException("check parameter [" + key.toUpperCase() + "] access mode failed!");
            }

            // State 3 is treated as the running state throughout this class; once running, only
            // keys marked runtime-supported may be written, and one bad key rejects the whole
            // batch before any value is applied.
            if (engineState.get() == 3 && !RtcParameters.runtimeSupported(key)) {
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
        // The volume is clamped to 0..1 before it reaches the voice engine, so 1.5 is sent as 1.0
        // and -0.2 as 0.0.
        return voiceEngine.setAudioMixingVolume(Math.max(Math.min(volume, 1.0f), 0.0f));
    }

    @Override
    public synchronized int setPublishFallbackOption(int option) {
        // The fallback option can only be changed before the engine is running.
        if (engineState.get() == 3) {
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
        // applyRole below.
        if (started.get()) {
            if (mediaEngine != null) {
                mediaEngine.setAudience(role == 1);
            }
            // Role 1 is treated as audience: every local output is stopped before local media is
            // released, so recording and mixing end before their sources go away.
            if (role == 1) {
                stopAVRecording(0);
                stopAudioRecording();
                stopAudioMixing();
                stopLocalPlayback();
                stopVideoPreview();
                releaseLocalMedia();
            } else {
                // The role-change event is posted only when local publishing is not already
                // active, and it is dispatched asynchronously through the handler.
                if (!isLocalPublishing()) {
                    postEvent(this.handler, new RoleChangeTask(this, this.eventHandler));
                }
                startVideoPreview();
                startLocalMedia();
            }
        }

        applyRole();
        return 0;
    }

    @Override
    public synchronized int setSpeakerphoneOn(boolean on) {
        // Speaker on selects route 0 and device 0; speaker off selects route 2 and device -1.
        int audioRoute = on ? 0 : 2;
        audioDevice.setRoute(audioRoute);
        selectAudioDevice(on ? 0 : -1);
        MonitorEvents.record(MonitorEvents.SET_SPEAKER);
        NrtcReport.addEvent(new ApiCallEvent(FunctionEventTracker.setSpeaker, on));
        return 0;
    }

    @Override
    public int setVideoQualityStrategy(int strategy) {
        // While running, the strategy can change only when encoderParam is 0; any other value is
        // refused with -500.
        if ((engineState.get() == 3) && encoderParam != 0) {
            Trace.w("RtcEngineImpl", "can not change strategy , rtc is running and not single stream");
            return -500;
        }
        Trace.i("RtcEngineImpl", "setVideoQualityStrategy :" + strategy);
        MonitorEvents.record(MonitorEvents.SET_VIDEO_QUALITY, strategy);
        // Setting the same strategy returns early and skips applyEngineSettings.
        if (videoQualityStrategy == strategy) {
            return 0;
        }
        videoQualityStrategy = strategy;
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

        // A renderer already bound to a different session must be detached before reuse; binding
        // it to the same user again is allowed.
        if(render != null && render.isAttachedToSession() && config != null && render.getAttachedSession() != config.userId){
            throw new RuntimeException("the canvas already attached a user, reused need detach.");
        }

        return videoEngine.setupLocalRenderer(render, render_mode, mirror) ? 0 : -1;
    }

    @Override
    public synchronized int setupRemoteVideoRenderer(IVideoRender render, long uid, int render_mode, boolean mirror) {
        // Remote renderers need a non-zero uid, because uid 0 stands for the local side in this
        // class.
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
        // A uid equal to the local user is mapped to 0, so local recording is always keyed as 0 in
        // the recorder.
        long uidTmp = uid == config.userId ? 0 : uid;

        UserSubscribeInfo info = null;
        // 指定用户录制时,需要判断是否已订阅音视频
        if (uidTmp != 0) {
            info = ((Map<Long, UserSubscribeInfo>) remoteSubscribeInfos).get(uidTmp);
            if ((info == null || !info.isVideoSubscribed()) && !released) {
                Trace.e("RtcEngineImpl", "try record remote video, but not subscribe video and audio , uid : " + uidTmp);
                return -1;
            }
        }
        // initLocalRecord runs only when a recorder exists, and startAvRecording runs only when
        // initialisation succeeds; the short-circuit order decides which side effects happen.
        if (recorder != null && initLocalRecord() && recorder.startAvRecording(uidTmp)) {
            if (uidTmp != 0) {
                if (info != null) {
                    setSubscribeType(uidTmp, info.getBeSubscribedVideoType());
                }
            } else {
                // 本地视频录制,设置外部滤镜
                videoEngine.setFilterEnabled(true);
            }

            // The local and remote recording flags are only set when tracking is enabled, and uid
            // 0 counts as local the same way the local user's own id does.
            if (RtcGlobal.trackLocalRecording && (uid == 0 || uid == config.userId)) {
                RtcGlobal.localRecording = true;
            }
            if (RtcGlobal.trackRemoteRecording && uid != 0 && uid != config.userId) {
                RtcGlobal.remoteRecording = true;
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
        // Volume is clamped to 0..1 and then rounded to one decimal, so 0.46 becomes 0.5 and 1.7
        // becomes 1.0.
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
        // The source type is stored even when no recorder exists yet, so it is kept for later use.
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
        // Permission and device checks apply only when capture is not already running, so a repeat
        // call while capturing skips them.
        if (!videoEngine.isCapturing()) {
            if (!SystemPermissionUtils.checkCameraPermission(RtcGlobal.appContext)) {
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
        // The encode resolution and the preview resolution are passed separately, so the preview
        // can differ from what is sent.
        videoEngine.startPreview(config.width, config.height, previewConfig.width, previewConfig.height, frameRate);
        videoEngine.startRendering(0);
        return 0;
    }

    @Override
    public synchronized int stopAVRecording(long uid) {
        // The stop path uses the same local-uid-to-0 mapping as startAVRecording so the recorder
        // sees the same key; the flags and the filter are reset even when the recorder reports
        // failure.
        boolean ret = recorder != null && recorder.stopAvRecording(uid == config.userId ? 0 : uid);
        if (RtcGlobal.trackLocalRecording && (uid == 0 || uid == config.userId)) {
            RtcGlobal.localRecording = false;
        }
        if (RtcGlobal.trackRemoteRecording && uid != 0 && uid != config.userId) {
            RtcGlobal.remoteRecording = false;
        }
        // Stopping a local recording turns off the external filter that startAVRecording turned on
        // for local recording.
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
        return 0;
    }

    @Override
    public synchronized int subscribeActiveAudio() {
        if (engineState.get() != 3) {
            Trace.e("RtcEngineImpl", -300000L, "subscribe active audio but not running \uff0c status = " + engineState.get());
            return -1;
        }
        MonitorEvents.record(MonitorEvents.SUBSCRIBE_ACTIVE_AUDIO);
        int ret = checkSubscribeAllowed();
        if (ret == 0) {
            ret = subscribeActiveAudioInternal();
        }
        Trace.i("RtcEngineImpl", -300000L, "subscribe active audio  \uff0c result = " + ret);
        return ret;
    }

    @Override
    public synchronized int subscribeVideo(long uid, int beSubscribedVideoType) {
        if (engineState.get() != 3) {
            Trace.e("RtcEngineImpl", -300000L, "subscribe video but not running \uff0c status = " + engineState.get() + " , uid = " + uid);
            return -1;
        }

        // A type for which isActiveState returns true is rejected with -1.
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

            // A user's subscribed video type cannot be switched directly; the caller must
            // unsubscribe first or get -700. A first subscription (pre -1) or the same type
            // passes.
            if(pre != -1 && pre != beSubscribedVideoType){
                Trace.e("RtcEngineImpl", -300000L, "subscribe video type err , must un subscribe first, uid = " + uid + ", type = " + beSubscribedVideoType + " , pre = " + pre);
                return -700;
            }


            ret = queryMediaEngine(uid, beSubscribedVideoType);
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
        if (engineState.get() != 3) {
            Trace.e("RtcEngineImpl", -300000L, "un publish video but not running \uff0c status = " + engineState.get());
            return -1;
        }
        int ret = checkPublishState();
        if (ret == 0) {
            ret = checkEngineState();
        }
        Trace.i("RtcEngineImpl", -300000L, "un publish video  \uff0c result = " + ret);
        return ret;
    }

    @Override
    public synchronized int unsubscribeActiveAudio() {
        if (engineState.get() != 3) {
            Trace.e("RtcEngineImpl", -300000L, "un subscribe active audio but not running \uff0c status = " + engineState.get());
            return -1;
        }
        int ret = checkSubscribeAllowed();
        if (ret == 0) {
            ret = unsubscribeActiveAudioInternal();
        }
        Trace.i("RtcEngineImpl", -300000L, "un subscribe active audio  \uff0c result = " + ret);
        return ret;
    }

    @Override
    public synchronized int unsubscribeVideo(long uid) {
        if (engineState.get() != 3) {
            Trace.e("RtcEngineImpl", -300000L, "un subscribe video but not running \uff0c status = " + engineState.get() + " , uid = " + uid);
            return -1;
        }
        int ret = checkSubscribeAllowed();
        if (ret == 0) {
            ret = queryUserState(uid);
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
        // If the caller supplies a context other than the default one this engine holds, the
        // default wrapper is released and cleared before the new context is passed to the video
        // engine.
        if (this.eglContext != null && eglContext != this.eglContext.getEglContext()) {
            Trace.i("RtcEngineImpl", "updateSharedEGL14Context:" + eglContext + " default EglContext: " + this.eglContext.getEglContext());
            this.eglContext.release();
            this.eglContext = null;
        }
        return videoEngine.updateSharedEglContext(eglContext) ? 0 : -2;
    }

    @Override
    public synchronized int updateSharedEGLContext(javax.microedition.khronos.egl.EGLContext eglContext) {
        if (videoEngine == null) {
            Trace.e("RtcEngineImpl", "updateSharedEGL10Context error, vie is null");
            return -1;
        }
        // This overload has the same handling for the EGL10 context.
        if (this.eglContext != null && eglContext != this.eglContext.getEglContext()) {
            Trace.i("RtcEngineImpl", "updateSharedEGL10Context:" + eglContext + " default EglContext: " + this.eglContext.getEglContext());
            this.eglContext.release();
            this.eglContext = null;
        }
        return videoEngine.updateSharedEglContext(eglContext) ? 0 : -2;
    }

    /// ============= 内部结构体 =============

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
}

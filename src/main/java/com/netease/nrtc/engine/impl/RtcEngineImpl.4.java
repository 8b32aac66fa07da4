package com.netease.nrtc.engine.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import com.netease.nrtc.NrtcReport;
import com.netease.nrtc.compat.CompatManager;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcLiveCompositingLayout;
import com.netease.nrtc.internal.ConnectInfo;
import com.netease.nrtc.internal.LoginResInfo;
import com.netease.nrtc.internal.NEMediaEngine;
import com.netease.nrtc.internal.NEMediaEngineSink;
import com.netease.nrtc.internal.PeopleJoinInfo;
import com.netease.nrtc.internal.SessionInfo;
import com.netease.nrtc.monitor.ElapsedTimer;
import com.netease.nrtc.monitor.MonitorEvents;
import com.netease.nrtc.monitor.RtcStatsMonitor;
import com.netease.nrtc.rec.Recorder;
import com.netease.nrtc.report.callsummary.CallSummaryEvent;
import com.netease.nrtc.report.ipchange.PublicIpChangeEvent;
import com.netease.nrtc.sdk.common.EglContextWrapper;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.stats.EncodeStatInfo;
import com.netease.nrtc.stats.NetStatInfo;
import com.netease.nrtc.utility.EnvironmentUtil;
import com.netease.nrtc.utility.channel.monitor.ChannelListener;
import com.netease.nrtc.utility.network.monitor.NetworkListener;
import com.netease.nrtc.video.EncodeStatsUpdater;
import com.netease.nrtc.video.engine.Resolution;
import com.netease.nrtc.video.engine.ResolutionTable;
import com.netease.nrtc.video.engine.VideoCodecSelector;
import com.netease.nrtc.video.engine.VideoEngine;
import com.netease.nrtc.video.engine.VideoListener;
import com.netease.nrtc.voice.AudioEngine;
import com.netease.nrtc.voice.AudioEventListener;
import com.netease.nrtc.voice.device.AudioDeviceParameters;
import com.netease.nrtc.voice.device.manager.AudioDeviceManager;
import com.netease.nrtc.voice.effect.AudioEffectLoader;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.StringUtils;
import com.netease.yunxin.base.utils.SystemPermissionUtils;
import com.netease.yunxin.base.utils.jni.LibraryUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RtcEngineImpl extends IRtcEngine implements ChannelListener, NetworkListener,
        NativeFrameBridge, VideoListener, AudioEventListener, NEMediaEngineSink, AudioDeviceManager.AudioDeviceListener,
        Recorder.RecordController, Recorder.RecordListener {

    private static final String TAG = "RtcEngineImpl";

    private static final int STATE_IDLE = 1;
    private static final int STATE_RUNNING = 3;

    private static final int DYNAMIC_VIDEO_QUALITY_MIN = 4;

    private final ElapsedTimer callMonitor;
    private int videoQualityCap;
    private EglContextWrapper eglContext;

    private VideoQualityLimiter bitrateCalculator = new VideoQualityLimiter();
    private final RtcStatsMonitor monitor2;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;

    private AtomicInteger engineState = new AtomicInteger(STATE_IDLE);
    private AtomicInteger connectStatus = new AtomicInteger(0);
    AtomicBoolean started = new AtomicBoolean(false);
    volatile boolean released, mediaEngineActive;
    private boolean videoEnabled = false;
    boolean multiMode;
    private int role;
    private EncodeStatsUpdater videoCapture;
    boolean liveMode;
    String liveUrl;
    private String logDir;
    private String publicIp = "", reportedPublicIp = "";
    private int bandwidthMode = 1;
    private int codecLevel = 3;
    int bweMode = 1;
    private int defaultAudioCodec;
    private LongSparseArray pendingPeopleJoins = new LongSparseArray<>();
    Map remoteSubscribeInfos = new ConcurrentHashMap<>(6);
    final List listeners = new ArrayList<>(3);
    Handler handler;
    IRtcEventHandler eventHandler;
    private boolean autoPublishVideo = true,
            autoSubscribe = true;
    private int connectionType = 0;
    Map remoteUsers;
    private int frameRate;
    private int mixMode = 2;
    private int previewQuality, videoQuality;
    private boolean fpsReported, audioCallProximity;
    private boolean localVideoMuted;
    private boolean rotateInRendering, audioEffectReady = false;
    private int rotationFixedOffset;
    private Map lowEnergyPeers;
    private boolean serverAudioRecord, serverVideoRecord, serverRecordSpeaker;
    private int serverRecordMode;
    private AudioEffectLoader audioEffectLoader;
    private AudioDeviceManager audioDeviceManager;
    RtcConfig config;
    NEMediaEngine mediaEngine;
    AudioEngine audioEngine;
    VideoEngine videoEngine;
    private int defaultRotation;
    private boolean rotationFixed;
    private RtcLiveCompositingLayout liveCompositingLayout;
    private boolean audioHighQuality;
    private boolean serverLiveRecord;
    private int captureOrientation;
    private int fixedCropRatio;
    private int videoMaxBitrate;
    private int audioSpecialCodec;
    private boolean profilesOnTestServer;

    /**
     * Captures the handler when the task is created, so a later change to the engine's
     * eventHandler does not redirect events that are already queued. A null handler makes run a
     * no-op.
     */
    abstract static class HandlerTask implements Runnable {
        private IRtcEventHandler eventHandler;

        public HandlerTask(IRtcEventHandler eventHandler) {
            this.eventHandler = eventHandler;
        }

        abstract void dispatch(IRtcEventHandler eventHandler);

        @Override
        public void run() {
            if (eventHandler != null) {
                dispatch(eventHandler);
            }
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
        // Each decimal digit of a codec number is one codec, listed in preference order, so the
        // digit at position i weighs 255 - i. For example, 12 and 21 give digit 1 a weight of 255
        // + 254 = 509 and digit 2 the same 509, so the tie-break picks 1.
        for (int i = 0; i < str1.length(); i++) {
            char chara = str1.charAt(i);
            weight.put(chara, 255 - i);
        }
        for (int i = 0; i < str2.length(); i++) {
            char chara = str2.charAt(i);
            Integer _w = weight.get(chara);
            if (_w == null) {
                // A digit found only in the second number keeps a single weight. It can still win
                // if the two sides share no digit, which the check at the end reports.
                weight.put(chara, 255 - i);
            } else {
                weight.put(chara, _w + 255 - i);
            }
        }

        int maxValue = 0;
        // When both numbers are negative, the '-' character also gets a weight. If it wins, the
        // parseInt calls throw a NumberFormatException.
        result = -1;
        for (Character chara : weight.keySet()) {
            int value = weight.get(chara);
            if (value > maxValue) {
                maxValue = value;
                result = Integer.parseInt(Character.toString(chara));
            }
            // On equal weight the smaller digit wins. This branch also runs right after a new
            // maximum is set, and then it changes nothing, because result already equals that
            // digit.
            if (value == maxValue) {
                int select = Integer.parseInt(Character.toString(chara));
                if (result > select) {
                    result = select;
                }
            }
        }
        // If the winning digit is missing from either side, -1 or a one-sided codec is still
        // returned. Only a warning is logged.
        if (!(str1.contains(String.valueOf(result)) && str2.contains(String.valueOf(result)))) {
            Trace.w(TAG, "codec confirm cannot find all suitable , codec1 : " + str1 + " , codec2 : " + str2 + " , select : " + result);
        }
        return result;
    }

    /**
     * The return codes are checked in a fixed order. -600 means not multi mode, -500 means auto
     * subscribe is on, and -1 means connection type 70. The first failing check decides the code,
     * and 0 allows the call.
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
        // Throws Error rather than returning a code, so a library/version mismatch stops engine
        // creation at load time.
        checkNativeVersion();
    }

    /**
     * Only an explicit preview quality can be raised. When previewQuality is 0 it follows
     * videoQuality anyway. The comparison uses the device-level codes, not the raw quality values.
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

    private Resolution computeVideoConfig() {
        int codecLevel2 = VideoCodecSelector.getLevel(EngineConfig2.appContext, multiMode);
        int quality = VideoCodecSelector.levelToCode(videoQuality, codecLevel2);
        // The send quality is the limiter's clamp, further capped by videoQualityCap when that is
        // nonzero. A cap of 0 means no cap. The result is then limited to a valid table index.
        int clamped = bitrateCalculator.clamp(quality);
        int _quality = clamped;
        if (videoQualityCap != 0) {
            _quality = videoQualityCap;
        }
        quality = Math.min(_quality, clamped);
        quality = clampResolutionIndex(quality);
        return ResolutionTable.getPreset(quality);
    }

    private Resolution getPreviewVideoConfig() {
        int quality;
        // Once started, the preview uses the live send config unless a separate preview quality is
        // set. Before start, the raw level is used, raised to at least DYNAMIC_VIDEO_QUALITY_MIN
        // unless keepPreviewQuality is set.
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

    private int stopMediaEngine() {
        // State is cleared only when the native stop returns 0. After a failed stop,
        // mediaEngineActive stays true and the local video resources are kept.
        int result = mediaEngine.stopEngine();
        if (result == 0) {
            mediaEngineActive = false;
            if (monitor2 != null) {
                monitor2.reportAudioStateAsync(-1);
            }
            videoEngine.releaseLocalResources();
        }
        return result;
    }

    private int getEngineMetricJ() {
        return mediaEngine.queryMetricJ();
    }

    private int getEngineMetricK() {
        return mediaEngine.queryMetricK();
    }

    /**
     * The order of the checks sets which error the caller sees when several apply. -600 is not
     * multi mode, -200 is an audience, -100 is muted local video, -300 is video disabled, and -500
     * is auto publish.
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

    private void applyAudioConfig(int scenario, int quality, float volume, int mix) {
        applyVideoConfig(scenario, quality, volume, mix);
    }

    private void onVideoDropFrame(int flag, int longTimeDrop, int type) {
        if (engineState.get() != STATE_RUNNING) {
            Trace.i(TAG, "status not running");
            return;
        }
        videoEngine.reportDropFrame(flag, longTimeDrop, type);
        Trace.i(TAG, "onVideoDropFrame->(flag=" + flag + ", long time drop=" + longTimeDrop + "  type = " + type + ")");
    }

    private void notifyPublicIpChange(String ip, boolean useTcpByIpChange) {
        onPublicIpChange2(ip, useTcpByIpChange);
    }

    private void onPublicIpChange2(String ip, boolean useTcpByIpChange) {
        Trace.i(TAG, "onPublicIpChange:" + ip + "@" + useTcpByIpChange);
        if (engineState.get() != STATE_RUNNING) {
            Trace.i(TAG, "status not running");
            return;
        }
        if (config != null) {
            // A given IP is reported at most once in a row, whatever the engine decides about
            // relogin. reportedPublicIp is tracked separately from publicIp for that reason.
            if (!reportedPublicIp.equals(ip)) {
                NrtcReport.addEvent(new PublicIpChangeEvent(config.channel, ip));
                reportedPublicIp = ip;
            }
        }
        // Relogin runs when TCP is forced, or when the IP differs from the IP in use. A repeat of
        // the same IP without the TCP flag does nothing.
        if (useTcpByIpChange || !publicIp.equals(ip)) {
            tryRelogin();
        }
    }

    private void onSessionStateChanged(int error, int internalError, Set subscribedUsers, boolean roleIsHost) {
        CompatManager.reportStuckLevel(error);
        if (audioEngine != null) {
            audioEngine.onDeviceChanged(error, internalError);
        }
        postEvent(handler, new SessionStateChangedEvent(this, eventHandler, error, subscribedUsers, roleIsHost));
    }

    private void reportEncodeStats(Set deps) {
        Iterator iterator = deps.iterator();
        while (iterator.hasNext()) {
            int codecType = (int) iterator.next();
            EncodeStatInfo info = videoEngine.getEncodeStats(codecType);
            if (info == null) {
                info = EncodeStatInfo.obtain();
            }
            // videoCapture must be non-null here. A stat from the pool is recycled after each
            // codec, including the empty one obtained when the video engine has none.
            mediaEngine.setEncodeStats(videoCapture.getStat(codecType), codecType,
                    info.getEncodeFrameRate(), info.getSkipFrameRate());
            info.recycle();
        }
    }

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
        summaryEvent.setLive(liveMode && multiMode);
        // Without a media engine, an empty session is used, so the summary can still be sent with
        // no server IP.
        SessionInfo sessionInfo = mediaEngine != null ? mediaEngine.getSession() : SessionInfo.obtain();
        summaryEvent.setServerIp(sessionInfo.getTurnIp());
        summaryEvent.setQosAlgorithm(bweMode);
        summaryEvent.setResult((int) response.getCode());
        summaryEvent.setChipEncoders(VideoCodecSelector.getEncoderCodecs());
        summaryEvent.setChipDecoders(VideoCodecSelector.getDecoderCodecs());
        NrtcReport.addEvent(summaryEvent);
    }

    private void updateUserStats(boolean force, long uid, boolean contain, int[] streams, boolean containVideoType, int videoType) {
        UserSubscribeInfo info = (UserSubscribeInfo) remoteSubscribeInfos.get(uid);
        // An entry is created only when forced. Otherwise, updates for unknown users are dropped.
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
        // With no handler, the task is skipped silently, not run on the calling thread.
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

    private void onReLogin2(LoginResInfo loginResInfo) {
        Trace.i(TAG, "re login call back , result = " + (loginResInfo == null ? "null" : loginResInfo.getCode()));
        // Publishing is redone only after a relogin that returns code 200. A null result or any
        // other code leaves publishing unchanged.
        if (loginResInfo != null && loginResInfo.getCode() == 200) {
            onLoginPublish();
        }
    }

    private void updateLocks(boolean enable) {
        // Both locks are skipped together without the wake-lock permission, so releasing is also
        // skipped in that case.
        if (SystemPermissionUtils.checkWakeLockPermission(EngineConfig2.appContext)) {
            setWifiLock(enable);
            setPartialWakeLock(enable);
        }
    }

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

    @SuppressLint("WakelockTimeout")
    private void setPartialWakeLock(boolean enable) {
        Trace.i(TAG, (enable ? "acquire" : "release") + " partial wake lock");
        if (enable) {
            PowerManager pm = (PowerManager) EngineConfig2.appContext.getSystemService(Context.POWER_SERVICE);
            if (wakeLock == null && pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.netease.nrtc::wakeLock");
                // Not reference counted, so repeated acquires are undone by one release. The lock
                // is dropped on release and recreated on the next enable.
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

    private void setWifiLock(boolean enable) {
        Trace.i(TAG, (enable ? "acquire" : "release") + " high performance wifi lock");
        if (enable) {
            WifiManager wm = (WifiManager) EngineConfig2.appContext.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                // A new WifiLock is created on every enable, replacing the previous reference. It
                // is acquired only while Wi-Fi is obtaining an address or is connected.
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

    private Object getParameter(String key) {
        switch (key) {
            case "key_video_encoder_mode":
                // While running, the mode reflects the encoder actually in use. Otherwise it
                // reports the configured codec name.
                if (engineState.get() == STATE_RUNNING)
                    return videoEngine.isHardwareEncoding() ? "media_codec_hardware" : "media_codec_software";
                else
                    return getEncoderCodecName();
            case "key_video_decoder_mode":
                // A live decoder mode is reported only for one-to-one calls, where a single remote
                // user exists. In multi mode the configured name is returned.
                if (engineState.get() == STATE_RUNNING && !multiMode) {
                    long userId = findRemoteUserId();
                    return videoEngine.isHardwareDecoding(userId) ? "media_codec_hardware" : "media_codec_software";
                }
                return getDecoderCodecName();
            case "key_video_supported_hw_encoder":
                return VideoCodecSelector.isEncoderHwSupported();
            case "key_video_supported_hw_decoder":
                return VideoCodecSelector.isDecoderHwSupported();
            case "key_audio_effect_acoustic_echo_canceler":
                return getEchoCancelerMode();
            case "key_audio_effect_noise_suppressor":
                return getNoiseSuppressorMode();
            case "key_audio_effect_automatic_gain_control":
                return getGainControlMode();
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
            case "key_video_quality": {
                Resolution resolution = videoEngine.getSendFormat(0);
                // With local video on, the level is derived from the current send size. With it
                // off, the stored setting is returned.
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
                return rotateInRendering;
            case "key_session_multi_mode_user_role":
                return role;
            case "key_session_multi_mode":
                return multiMode;
            case "key_video_fps_reported":
                return fpsReported;
            case "key_device_default_rotation":
                return defaultRotation;
            case "key_device_fixed_rotation":
                // Returns 0 when rotation is not fixed, so 0 also stands for "not fixed".
                return rotationFixed ? defaultRotation : 0;
            case "key_device_rotation_fixed_offset":
                return rotationFixedOffset;
            case "key_video_max_bitrate":
                return videoMaxBitrate;
            case "key_session_live_mode":
                return isLiveMode();
            case "key_session_live_url":
                return liveUrl;
            case "key_video_frame_rate":
                Resolution resolution = videoEngine.getSendFormat(0);
                return videoEngine.isLocalVideoEnabled() ? resolution.frameRate : frameRate;
            case "key_video_frame_filter":
                return videoEngine.isFrameFilterEnabled();
            case "key_video_frame_filter_format":
                return videoEngine.getFrameFilterFormat();
            case "key_audio_frame_filter":
                return audioEngine.isFrameFilterEnabled();
            case "key_audio_report_speaker":
                return audioEngine.isReportSpeaker();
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
                return videoEngine.isLocalPreviewMirror();
            case "key_video_transport_mirror":
                return videoEngine.isTransportMirror();
            case "key_audio_external_capture":
                return audioEngine.isExternalAudioSource();
            case "key_sdk_enable_gpl":
                return EngineConfig2.gplEnabled;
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
        // Unknown keys are logged and return null. Callers must handle null rather than expect an
        // exception.
        Trace.e(TAG, "get parameter [" + key.toUpperCase() + "] unsupported!");
        return null;
    }

    private int getTraceFilter() {
        boolean nimOrNrtcPackage = (EnvironmentUtil.isDebuggable(EngineConfig2.appContext) || EnvironmentUtil.isDevBuild())
                && EnvironmentUtil.isNimOrNrtcPackage(EngineConfig2.appContext);
        // Trace level: 1 is used with the audio effect ready on a debuggable or dev build of the
        // nim or nrtc package, 2 is used for that package build otherwise, and 5 for every other
        // app.
        if (audioEffectReady && nimOrNrtcPackage) {
            return 1;
        }else if (nimOrNrtcPackage) {
            return 2;
        }else {
            return 5;
        }
    }

    private int queryMediaEngine(long key, int value) {
        return mediaEngine.getChannelStat(key, value);
    }

    private void setLiveUrl(String liveUrl) {
        // Uses reference comparison, so an equal string in a different object still counts as an
        // anchor change and is reported.
        if (!TextUtils.isEmpty(this.liveUrl) && this.liveUrl != liveUrl) {
            MonitorEvents.report(MonitorEvents.ANCHOR_CHANGED);
        }
        this.liveUrl = liveUrl;
        // The native side is updated only while running. Otherwise the URL is kept for the next
        // start.
        if (engineState.get() == STATE_RUNNING) {
            mediaEngine.setLiveUrl(this.liveUrl);
        }
    }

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

    private void checkNativeVersion() {
        if (IRtcEngine.versionCode() != NativeVersion.nativeBuildVersionCode()) {
            throw new Error("native lib version wrong!!!");
        }
        Log.d(TAG, "check nrtc_sdk.so ok");
    }

    private void forwardVideoDropFrame(int type, int totalDrop, int captureDrop) {
        onVideoDropFrame(type, totalDrop, captureDrop);
    }

    /**
     * Synchronized so that leave cleanup does not interleave with other synchronized engine calls
     * on this object. Playout and receiving stop before each channel is deleted.
     */
    private synchronized void onUserLeave(long uid, int reason) {
        Trace.i(TAG, "onUserLeave->" + uid + " #" + reason);
        if (engineState.get() != STATE_RUNNING) {
            Trace.i(TAG, "status not running");
            return;
        }
        if (audioEngine != null) {
            audioEngine.setRemoteCallback(uid, null);
        }
        stopVoicePlayout(uid);
        stopVoiceReceiving(uid);
        deleteVoiceChannel(uid);
        stopVideoRendering(uid);
        stopVideoReceive2(uid);
        deleteVideoChannel(uid);
        remoteUsers.remove(uid);
        lowEnergyPeers.remove(uid);
        remoteSubscribeInfos.remove(uid);

        // The video profile is recomputed after the user is removed, so it reflects the remaining
        // peer count.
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
}

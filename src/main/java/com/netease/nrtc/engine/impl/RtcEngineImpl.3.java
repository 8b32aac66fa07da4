package com.netease.nrtc.engine.impl;

import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.LongSparseArray;
import android.util.Pair;

import com.netease.nrtc.NrtcReport;
import com.netease.nrtc.compat.CompatManager;
import com.netease.nrtc.debug.INrtcDebugLocalEncodeDecodeVideo;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcAgcConfig;
import com.netease.nrtc.engine.rawapi.RtcAgcMode;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcLiveCompositingLayout;
import com.netease.nrtc.internal.NEMediaEngine;
import com.netease.nrtc.internal.NEMediaEngineSink;
import com.netease.nrtc.monitor.MonitorEvents;
import com.netease.nrtc.monitor.RtcStatsMonitor;
import com.netease.nrtc.rec.Recorder;
import com.netease.nrtc.report.apicall.ApiCallEvent;
import com.netease.nrtc.report.apicall.FunctionEventTracker;
import com.netease.nrtc.utility.NetworkMonitor;
import com.netease.nrtc.utility.channel.monitor.ChannelListener;
import com.netease.nrtc.utility.network.monitor.NetworkListener;
import com.netease.nrtc.utility.video.VideoUtils;
import com.netease.nrtc.video.engine.VideoCodecSelector;
import com.netease.nrtc.video.engine.VideoEngine;
import com.netease.nrtc.video.engine.VideoListener;
import com.netease.nrtc.voice.AudioEngine;
import com.netease.nrtc.voice.AudioEventListener;
import com.netease.nrtc.voice.audio.VoiceSettings;
import com.netease.nrtc.voice.device.AudioDeviceParameters;
import com.netease.nrtc.voice.device.manager.AudioDeviceManager;
import com.netease.nrtc.voice.effect.AudioEffectLoader;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.StringUtils;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Engine that takes runtime settings through setParameter and routes them to the video engine,
 * voice engine, codec selector and monitor; it also implements the sink and listener interfaces it
 * names.
 */
public class RtcEngineImpl extends IRtcEngine
        implements NativeFrameBridge, NEMediaEngineSink, Recorder.RecordListener,
        Recorder.RecordController, ChannelListener, NetworkListener, VideoListener,
        AudioEventListener, AudioDeviceManager.AudioDeviceListener {
    private static final String TAG = "RtcEngineImpl";
    private int previewQuality;
    private int role;
    boolean multiMode;
    private boolean fpsReported;
    private int deviceRotation;
    private boolean rotationFixed;
    private int rotationFixedOffset;
    boolean liveMode;
    private int frameRate;
    private RtcLiveCompositingLayout liveCompositingLayout;
    private boolean audioHighQuality;
    private boolean serverLiveRecord;
    private int captureOrientation;
    private int fixedCropRatio;
    private int videoMaxBitrate;
    private int audioSpecialCodec;
    private int encryptType;
    private String encryptKey;
    private boolean videoLoopback;
    private boolean audioLoopback;
    private boolean profilesOnTestServer;
    private AudioEffectLoader audioEffectLoader;
    volatile boolean stopped;
    private boolean serverAudioRecord;
    private boolean serverVideoRecord;
    private boolean serverRecordSpeaker;
    private int serverRecordMode;
    private boolean audioCallProximity;
    private boolean autoRotate;
    private int videoQuality;
    RtcConfig config;
    NEMediaEngine mediaEngine;
    AudioEngine voiceEngine;
    VideoEngine videoEngine;
    private int sessionMode;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    private VideoQualityLimiter bitrateCalculator = new VideoQualityLimiter();
    /**
     * Engine state starts at 1; several parameters act differently when it is 3, restarting
     * codecs, applying bitrate or role at once, or refusing a change.
     */
    private AtomicInteger engineState = new AtomicInteger(1);
    private AtomicInteger connectStatus = new AtomicInteger(0);
    AtomicBoolean started = new AtomicBoolean(false);
    private AtomicBoolean loginInProgress = new AtomicBoolean(false);
    private AtomicBoolean initialized = new AtomicBoolean(false);
    private int orientation = -1;
    boolean debugEnabled = false;
    private String liveUrl = "";
    private volatile int callMode = 0;
    int qosMode = 2;
    int arqMode = 2;
    private boolean musicQosRollback = false;
    int bweMode = 1;
    private LongSparseArray pendingPeopleJoins = new LongSparseArray<>();
    private int multiStreamMode = 1;
    private int highResCount = 1;
    private int lowResCount = 1;
    private boolean profileTraceDebug = false;
    private AudioDeviceManager audioDevice;
    private NetworkMonitor networkMonitor;
    private final RtcStatsMonitor statsMonitor;
    private INrtcDebugLocalEncodeDecodeVideo debugCodec;

    /**
     * Runnable that hands an event to a handler taken at construction; with a null handler, run
     * does nothing, so tasks can be queued without checking first.
     */
    abstract static class HandlerTask implements Runnable {
        private IRtcEventHandler handler;

        public HandlerTask(IRtcEventHandler eventHandler) {
            this.handler = eventHandler;
        }

        abstract void dispatch(IRtcEventHandler iRtcEventHandler);

        @Override
        public void run() {
            if (this.handler != null) {
                dispatch(this.handler);
            }
        }
    }

    // Applies a runtime parameter by its key; the live url and encryption values are kept out of the log.
    private void setParameter(String key, Object param) {
        // The hash switch stands for a string switch over the three keys whose values must not be
        // logged as given; a hash match alone is not enough, so equals confirms the key.
        int hashCode = key.hashCode();
        int mode = -1;
        int logType;
        // logType 0 is the live url, 1 the encrypt type, 2 the encrypt key; every other key gets
        // -1 and is logged with its value.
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
                    // The url itself never goes to the log, only whether it is set; an empty
                    // string logs as "null", anything else as "url".
                    sb.append(StringUtils.isEmpty((String) param) ? "null" : "url");
                    Trace.i(TAG, sb.append("]").toString());
                    break;
                }
            // The encryption type and key are not logged at all, not even the key name.
            case 1:
            case 2:
                break;
            default:
                {
                    sb = new StringBuilder("set parameter: [");
                    sb.append(key.toUpperCase());
                    sb.append(", ");
                    // Other values are logged through StringBuilder.append(Object), so a null
                    // param prints as "null" before it is ignored below.
                    sb.append(param);
                    Trace.i(TAG, sb.append("]").toString());
                    break;
                }
        }
        // A null value changes nothing; it is logged and dropped here so the casts below never
        // unbox null.
        if (param == null) {
            Trace.i(TAG, "ignore parameter: [" + key.toUpperCase() + "]");
            return;
        }
        // Each case casts param to the type of that key; a value of the wrong type throws
        // ClassCastException, and nothing catches it except in the local encode decode case.
        switch (key) {
            case "key_video_encoder_mode":
                {
                    // An unrecognised mode string leaves mode at -1 and changes no codec settings,
                    // but a running engine still restarts its encoder below.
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
                                // Auto allows hardware without forcing it, software forbids it,
                                // and hardware both allows and forces it; the two flags are always
                                // set as a pair so none of the earlier choice carries over.
                                VideoCodecSelector.setEncoderForceHardware(false);
                                VideoCodecSelector.setEncoderHardwareAllowed(true);
                                break;
                            }
                        case 1:
                            {
                                MonitorEvents.record(MonitorEvents.VIDEO_ENCODER_MODE, 1);
                                VideoCodecSelector.setEncoderForceHardware(false);
                                VideoCodecSelector.setEncoderHardwareAllowed(false);
                                break;
                            }
                        case 2:
                            {
                                MonitorEvents.record(MonitorEvents.VIDEO_ENCODER_MODE, 2);
                                VideoCodecSelector.setEncoderForceHardware(true);
                                VideoCodecSelector.setEncoderHardwareAllowed(true);
                                break;
                            }
                        default:
                            break;
                    }
                    // While running (state 3) the encoder is restarted so the new mode takes
                    // effect at once; otherwise it applies on the next start. The true argument
                    // selects the encoder, false the decoder.
                    if (this.engineState.get() == 3) {
                        this.videoEngine.restartCodec(true);
                    }
                    break;
                }
            case "key_video_decoder_mode":
                {
                    // Same mapping as the encoder mode; mode is still -1 here because a call
                    // handles only one key.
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
                                VideoCodecSelector.setDecoderForceHardware(false);
                                VideoCodecSelector.setDecoderHardwareAllowed(true);
                                break;
                            }
                        case 1:
                            {
                                MonitorEvents.record(MonitorEvents.VIDEO_DECODER_MODE, 1);
                                VideoCodecSelector.setDecoderForceHardware(false);
                                VideoCodecSelector.setDecoderHardwareAllowed(false);
                                break;
                            }
                        case 2:
                            {
                                MonitorEvents.record(MonitorEvents.VIDEO_DECODER_MODE, 2);
                                VideoCodecSelector.setDecoderForceHardware(true);
                                VideoCodecSelector.setDecoderHardwareAllowed(true);
                                break;
                            }
                        default:
                            break;
                    }
                    if (this.engineState.get() == 3) {
                        this.videoEngine.restartCodec(false);
                        return;
                    }
                    break;
                }
            case "key_server_audio_record":
                this.serverAudioRecord = (Boolean) param;
                // Only enabling is sent to the monitor; turning it off just clears the field.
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
                    // While running with multi stream on, a value of 1 (low quality) is refused
                    // and the earlier quality kept.
                    if (this.multiStreamMode != 0 && this.engineState.get() == 3 && 1 == ((Integer) param).intValue()) {
                        Trace.w(TAG, "QUALITY_LOW not allowed at multi stream");
                        return;
                    }
                    int oldQuality = this.videoQuality;
                    this.videoQuality = (Integer) param;
                    // Preview quality is raised and video republished only when the value really
                    // changes, so setting the same value again costs nothing.
                    if (oldQuality != this.videoQuality) {
                        raisePreviewQuality();
                        retryPublishVideo();
                    }
                    // The API call report is added only once a config exists; the monitor event is
                    // always recorded.
                    if (this.config != null) {
                        NrtcReport.addEvent(new ApiCallEvent(FunctionEventTracker.VIDEO_QUALITY, "1", "" + mapVideoQuality(this.videoQuality)));
                    }
                    MonitorEvents.record(MonitorEvents.VIDEO_QUALITY, mapVideoQuality(this.videoQuality));
                    return;
                }
            case "key_video_preview_quality":
                {
                    MonitorEvents.record(MonitorEvents.VIDEO_PREVIEW_QUALITY);
                    int intValue = (Integer) param;
                    // A repeated value returns early, before the preview is resized.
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
                this.videoEngine.setRotateInRendering(this.autoRotate);
                if (this.autoRotate) {
                    MonitorEvents.record(MonitorEvents.ROTATE_IN_RENDERING);
                    return;
                }
                break;
            case "key_session_multi_mode_user_role":
                {
                    int intValue = (Integer) param;
                    // Before the engine runs, the role is only stored for later use; while running
                    // it is applied at once through setRole.
                    if (this.engineState.get() != 3) {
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
                    // The cap is stored either way but pushed to the encoder only while running;
                    // otherwise it takes effect on the next start.
                    if (this.engineState.get() == 3) {
                        applyMaxBitrate();
                    }
                    NrtcReport.addEvent(new ApiCallEvent(FunctionEventTracker.VIDEO_MAX_BITRATE, "1", String.valueOf(this.videoMaxBitrate)));
                    MonitorEvents.record(MonitorEvents.VIDEO_MAX_BITRATE, this.videoMaxBitrate);
                    return;
                }
            case "key_audio_effect_acoustic_echo_canceler":
                {
                    String value = (String) param;
                    int valueHash = value.hashCode();
                    // Effect mode strings map to 0 disable, 1 platform built-in first, 2 SDK
                    // built-in first. The number sent to the monitor swaps 1 and 2: platform
                    // records 2 and SDK records 1.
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
                    // An unknown string leaves every AEC setting as it was. The return in case 1
                    // and the breaks elsewhere end the same way, since a return follows the
                    // switch.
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
                                VoiceSettings.setAecSdkPriority(false);
                                return;
                            }
                        case 2:
                            {
                                MonitorEvents.record(MonitorEvents.AUDIO_AEC, 1);
                                VoiceSettings.setAecEnabled(true);
                                VoiceSettings.setAecSdkPriority(true);
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
            case "key_audio_effect_noise_suppressor":
                {
                    String value = (String) param;
                    int valueHash = value.hashCode();
                    // Same string mapping and monitor numbering as the echo canceler, applied to
                    // noise suppression.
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
                                VoiceSettings.setNsSdkPriority(false);
                                return;
                            }
                        case 2:
                            {
                                MonitorEvents.record(MonitorEvents.AUDIO_NS, 1);
                                VoiceSettings.setNsEnabled(true);
                                VoiceSettings.setNsSdkPriority(true);
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
            case "key_audio_effect_automatic_gain_control":
                {
                    String value = (String) param;
                    int valueHash = value.hashCode();
                    // Same string mapping and monitor numbering as the echo canceler, applied to
                    // automatic gain control.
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
                                VoiceSettings.setAgcSdkPriority(false);
                                return;
                            }
                        case 2:
                            {
                                MonitorEvents.record(MonitorEvents.AUDIO_AGC, 1);
                                VoiceSettings.setAgcEnabled(true);
                                VoiceSettings.setAgcSdkPriority(true);
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
            case "key_device_default_rotation":
                // Default and fixed rotation both store the surface rotation and pass the
                // real-world value to the video engine; only the fixed key also sets
                // rotationFixed, and nothing here clears it.
                this.deviceRotation = (Integer) param;
                this.videoEngine.setDeviceRotation(VideoUtils.surfaceRotationToRealWorldRotation(this.deviceRotation));
                return;
            case "key_device_fixed_rotation":
                this.deviceRotation = (Integer) param;
                this.videoEngine.setDeviceRotation(VideoUtils.surfaceRotationToRealWorldRotation(this.deviceRotation));
                this.rotationFixed = true;
                return;
            case "key_device_rotation_fixed_offset":
                this.rotationFixedOffset = (Integer) param;
                return;
            case "key_session_live_mode":
                this.liveMode = (Boolean) param;
                return;
            case "key_session_live_url":
                setLiveUrl((String) param);
                return;
            case "key_video_frame_rate":
                {
                    // The frame rate can only change while the engine is not running; while
                    // running it is refused, yet the report and monitor still record the current
                    // rate.
                    if (this.engineState.get() != 3) {
                        int intValue = (Integer) param;
                        if (this.frameRate != intValue) {
                            this.frameRate = intValue;
                            setVideoSize();
                        }
                    } else {
                        Trace.e(TAG, "status is running , cannot change video rate");
                    }
                    NrtcReport.addEvent(new ApiCallEvent(FunctionEventTracker.VIDEO_FRAME_RATE, "1", String.valueOf(this.frameRate)));
                    // The monitor records the rate in buckets of five, plus one; for example 15
                    // fps gives 15 / 5 + 1 = 4 and 0 gives 1.
                    MonitorEvents.record(MonitorEvents.VIDEO_FRAME_RATE, this.frameRate / 5 + 1);
                    return;
                }
            case "key_compatibility_config_server":
                {
                    MonitorEvents.record(MonitorEvents.COMPATIBILITY_CONFIG);
                    CompatManager.loadServerConfig(EngineConfig.serverConfigKey, (String) param);
                    return;
                }
            case "key_compatibility_config_local":
                {
                    MonitorEvents.record(MonitorEvents.COMPATIBILITY_CONFIG);
                    CompatManager.loadLocalConfig((String) param);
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
                    // Surface rotations 0 and 2 record orientation 2 and rotations 1 and 3 record
                    // 1; any other value is still passed to the video engine but records nothing.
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
                    NrtcReport.addEvent(new ApiCallEvent(FunctionEventTracker.VIDEO_CROP_RATIO, "1", String.valueOf(this.fixedCropRatio)));
                    MonitorEvents.record(MonitorEvents.FIXED_CROP_RATIO, this.fixedCropRatio);
                    return;
                }
            case "key_video_local_preview_mirror":
                {
                    MonitorEvents.record(MonitorEvents.LOCAL_PREVIEW_MIRROR);
                    this.videoEngine.setLocalPreviewMirror(((Boolean) param).booleanValue());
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
                    RtcAgcConfig agcConfig = (RtcAgcConfig) param;
                    // Each AGC field is optional; a null field keeps its current setting, and a
                    // mode is applied only if RtcAgcMode accepts it.
                    if (agcConfig.mode != null && RtcAgcMode.isSupported(agcConfig.mode)) {
                        VoiceSettings.setAgcMode(agcConfig.mode.intValue());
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
                // Far-end AGC is turned on only by the SDK built-in priority string; any other
                // string, including the platform one, turns it off.
                VoiceSettings.setFarEndAgcEnabled("audio_effect_mode_sdk_builtin_priority".equals((String) param));
                return;
            case "key_audio_effect_far_end_agc_config":
                {
                    RtcAgcConfig agcConfig = (RtcAgcConfig) param;
                    // Same rules as the near-end AGC config: null fields are skipped, and an
                    // unsupported mode is ignored.
                    if (agcConfig.mode != null && RtcAgcMode.isSupported(agcConfig.mode)) {
                        VoiceSettings.setFarEndAgcMode(agcConfig.mode.intValue());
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
                    this.voiceEngine.setExternalCapture(((Boolean) param).booleanValue());
                    return;
                }
            case "key_sdk_feature_statistics":
                handleFeatureRequest((Pair) param);
                return;
            case "key_sdk_enable_gpl":
                // The GPL flag is kept in the shared EngineConfig, so it is not tied to this
                // engine instance.
                EngineConfig.enableGpl = (Boolean) param;
                return;
            case "key_audio_special_codec":
                this.audioSpecialCodec = (Integer) param;
                return;
            case "key_audio_capture_default_sample_rate":
                AudioDeviceParameters.setDefaultCaptureSampleRate(((Integer) param).intValue());
                return;
            case "key_audio_playback_default_sample_rate":
                AudioDeviceParameters.setDefaultPlaybackSampleRate(((Integer) param).intValue());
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
                try {
                    // Malformed JSON is caught and printed and changes nothing. Missing fields
                    // fall back to false and counts of 1, and a new debug codec is created on
                    // every successful call.
                    JSONObject json = new JSONObject((String) param);
                    EngineConfig.localEncodeDecodeVideo = json.optBoolean("local_encode_encode_video", false);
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
                    // The filter is set for native tracing at once and for the media engine only
                    // if one exists; if not, the new flag is still stored.
                    int traceFilter = getTraceFilter();
                    Trace.nativeSetTraceFilter(traceFilter);
                    if (this.mediaEngine != null) {
                        this.mediaEngine.setTraceFilter(traceFilter);
                        return;
                    }
                    break;
                }
            case "key_profiles_enable_on_test_server":
                this.profilesOnTestServer = (Boolean) param;
                return;
            default:
                // Unknown keys are logged as errors and otherwise ignored; nothing is thrown back
                // to the caller.
                Trace.e(TAG, "set parameter [" + key.toUpperCase() + "] unsupported!");
                break;
        }
    }

}

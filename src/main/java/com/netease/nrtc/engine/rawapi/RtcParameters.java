package com.netease.nrtc.engine.rawapi;

import android.util.Pair;

import com.netease.nrtc.annotation.FieldGuard;
import com.netease.yunxin.base.annotation.AccessPolicy;
import com.netease.yunxin.base.annotation.Hide;
import com.netease.yunxin.base.annotation.Privilege;
import com.netease.yunxin.base.annotation.TestOnly;
import com.netease.yunxin.base.reflect.ReflectUtil;
import com.netease.yunxin.base.utils.ArrayUtils;
import com.netease.yunxin.base.utils.Checker;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * RTC全局参数<br>
 *     Global RTC parameters<br>
 */
public class RtcParameters {

    /**
     * SDK特有功能是否支持统计
     */
    @FieldGuard(
            owner = Pair.class, required = true,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    @Hide
    public static final String KEY_SDK_FEATURE_STATISTICS = "key_sdk_feature_statistics";
    /**
     * 该配置用于约束SDK特有功能中的持续性调用时，SDK是否进行类似上传对端等与服务器交互的耗时操作<br>
     */
    public static final String FEATURE_STATISTICS_KEEP_CALLING = "feature_statistics_keep_calling";
    /**
     * 开发者辅助界面控制
     */
    public static final String FEATURE_STATISTICS_CALL_CONTROL = "feature_statistics_call_control";

    /**
     * 音效相关配置<br>
     * 是否允许SDK回调关于音频的原始数据<br>
     * Whether allow the sdk to call back the raw audio data<br>
     */
    @FieldGuard(
            owner = Boolean.class, required = true,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_AUDIO_FRAME_FILTER = "key_audio_frame_filter";

    /**
     * 是否使用扬声器播放<br>
     * Boolean类型<br>
     * Whether the speaker is the audio playback device<br>
     */
    @FieldGuard(
            owner = Boolean.class, required = true,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_AUDIO_REPORT_SPEAKER = "key_audio_report_speaker";

    /**
     * 指定音频特殊编码<br>
     * 整型<br>
     * Specifies special audio encoding<br>
     * Type integer
     */
    @FieldGuard(
            owner = Integer.class, ids = {2, 5, 4, 3}, required = false,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_AUDIO_SPECIAL_CODEC = "key_audio_special_codec";

    /**
     * 音频是否使用高质量模式进行采集和播放<br>
     * Whether the audio uses the high quality mode to perform acquisition and play.<br>
     * Boolean类型<br>
     */
    @FieldGuard(
            owner = Boolean.class, required = false,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_AUDIO_HIGH_QUALITY = "key_audio_high_quality";

    /**
     * 采集信号音量调节<br>
     * 整型<br>
     * Captured signal volume adjustment, integer
     */
    @FieldGuard(
            owner = Integer.class, required = true,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_AUDIO_ADJUST_CAPTURED_SIGNAL_VOLUME = "key_audio_adjust_captured_signal_volume";

    /**
     * 播放信号音量调节<br>
     * 整型<br>
     * Playback signal volume adjustment, integer
     */
    @FieldGuard(
            owner = Integer.class, required = true,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_AUDIO_ADJUST_PLAYBACK_SIGNAL_VOLUME = "key_audio_adjust_playback_signal_volume";

    /**
     * 通话时距离感应<br>
     * Boolean类型<br>
     * Proximity handling during a call, Boolean
     */
    @FieldGuard(
            owner = Boolean.class, required = false,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_AUDIO_CALL_PROXIMITY = "key_audio_call_proximity";

    /**
     * 音频采集默认采样率<br>
     * Default audio capture sample rate
     */
    @FieldGuard(
            owner = Integer.class, ids = {8000, 16000, 32000, 48000}, required = false,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_AUDIO_CAPTURE_DEFAULT_SAMPLE_RATE = "key_audio_capture_default_sample_rate";

    /**
     * 音频播放默认采样率<br>
     * Default audio playback sample rate
     */
    @FieldGuard(
            owner = Integer.class, ids = {8000, 16000, 32000, 48000}, required = false,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_AUDIO_PLAYBACK_DEFAULT_SAMPLE_RATE = "key_audio_playback_default_sample_rate";

    /**
     * Audio auxiliary function/debugging<br>
     * 音频辅助功能/调试<br>
     * 音频Dump标记位，开启后音频内部数据自动Dump到文件<br>
     * The audio Dump flag bits are turned on, and the audio internal data is automatically dumped to a file.
     */
    @FieldGuard(
            owner = Integer.class, required = true,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    @TestOnly
    public static final String KEY_AUDIO_PROCESS_DUMP_FLAG_DEBUG = "key_audio_process_dump_flag_debug";

    /**
     * 是否使用外部音频采集<br>
     * Whether the audio is captured externally<br>
     * Boolean类型
     */
    @Deprecated
    @FieldGuard(
            owner = Boolean.class, required = false,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_AUDIO_EXTERNAL_CAPTURE = "key_audio_external_capture";

    /**
     * 服务器录制模式<br>
     * 整型<br>
     * Server recording mode, integer
     */
    @FieldGuard(
            owner = Integer.class, ids = {0, 1, 2}, required = false,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_SERVER_RECORD_MODE = "key_server_record_mode";

    /**
     * 音效模式定义：禁用<br>
     * Sound effect mode definition: disabled.<br>
     * 表示禁用当前音效设置，无视音效配置<br>
     * Indicates disabling the current sound effect setting and ignoring the sound effect configuration.
     */
    public static final String AUDIO_EFFECT_MODE_DISABLE = "audio_effect_mode_disable";
    /**
     * 音效模式定义：平台优先<br>
     * Sound effect mode definition: Platform first.<br>
     * 表示采用平台API进行功能实现，并启用该功能<br>
     * Indicate use platform API to implement the function and enable the function.
     */
    public static final String AUDIO_EFFECT_MODE_PLATFORM_BUILTIN_PRIORITY = "audio_effect_mode_platform_builtin_priority";
    /**
     * 音效模式定义：SDK优先<br>
     * Sound effect mode definition: SDK first.<br>
     * 表示采用SDK API进行功能实现，并尝试启用该功能<br>
     * Indicate use SDK API to implement the function and enable the function.
     */
    public static final String AUDIO_EFFECT_MODE_SDK_BUILTIN_PRIORITY = "audio_effect_mode_sdk_builtin_priority";
    /**
     * 自动增益配置<br>
     * 注意：该参数值是音效模式定义中的其中一个<br>
     * Automatic gain configuration<br>
     * Note: This parameter value is one of the sound effect mode definitions.
     */
    @FieldGuard(
            owner = String.class, tags = {AUDIO_EFFECT_MODE_DISABLE, AUDIO_EFFECT_MODE_PLATFORM_BUILTIN_PRIORITY, AUDIO_EFFECT_MODE_SDK_BUILTIN_PRIORITY}, required = false,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_AUDIO_EFFECT_AUTOMATIC_GAIN_CONTROL = "key_audio_effect_automatic_gain_control";
    /**
     * 对端通话时AGC配置<br>
     * 注意：该参数值是音效模式定义中的其中一个<br>
     * Configuration of AGC of the peer.<br>
     * Note: This parameter value is one of the sound effect mode definitions.
     */
    @FieldGuard(
            owner = String.class, tags = {AUDIO_EFFECT_MODE_DISABLE, AUDIO_EFFECT_MODE_PLATFORM_BUILTIN_PRIORITY, AUDIO_EFFECT_MODE_SDK_BUILTIN_PRIORITY}, required = false,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_AUDIO_EFFECT_FAR_END_AUTOMATIC_GAIN_CONTROL = "key_audio_effect_far_end_automatic_gain_control";
    /**
     * 回声消除配置<br>
     * 注意：该参数值是音效模式定义中的其中一个<br>
     * Echo cancellation configuration<br>
     * Note: This parameter value is one of the sound effect mode definitions.
     */
    @FieldGuard(
            owner = String.class, tags = {AUDIO_EFFECT_MODE_DISABLE, AUDIO_EFFECT_MODE_PLATFORM_BUILTIN_PRIORITY, AUDIO_EFFECT_MODE_SDK_BUILTIN_PRIORITY}, required = false,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_AUDIO_EFFECT_ACOUSTIC_ECHO_CANCELER = "key_audio_effect_acoustic_echo_canceler";

    /**
     * 噪音抑制配置<br>
     * 注意：该参数值是音效模式定义中的其中一个<br>
     * Noise suppression configuration<br>
     * Note: This parameter value is one of the sound effect mode definitions.
     */
    @FieldGuard(
            owner = String.class, tags = {AUDIO_EFFECT_MODE_DISABLE, AUDIO_EFFECT_MODE_PLATFORM_BUILTIN_PRIORITY, AUDIO_EFFECT_MODE_SDK_BUILTIN_PRIORITY}, required = false,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_AUDIO_EFFECT_NOISE_SUPPRESSOR = "key_audio_effect_noise_suppressor";


    /**
     * 指定自动增益的参数<br>
     * Specify the parameters for automatic gain
     */
    @FieldGuard(
            owner = RtcAgcConfig.class, required = false,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_AUDIO_EFFECT_AGC_CONFIG = "key_audio_effect_agc_config";

    /**
     * 用来设置对端通话时AGC参数<br>
     * Specify the AGC parameters of the peer
     */
    @FieldGuard(
            owner = RtcAgcConfig.class, required = false,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_AUDIO_EFFECT_FAR_END_AGC_CONFIG = "key_audio_effect_far_end_agc_config";

    /**
     * 视频相关配置<br>
     * 是否允许SDK回调视频原始数据<br>
     * Video related configuration<br>
     * Whether allow the SDK to callback the raw video data
     */
    @FieldGuard(
            owner = Boolean.class, required = true,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_VIDEO_FRAME_FILTER = "key_video_frame_filter";

    /**
     * 视频相关配置<br>
     * 是否允许SDK回调视频YUV原始数据<br>
     * Video related configuration<br>
     * Whether allow the SDK to callback the raw video yuv data
     */
    @FieldGuard(
            owner = Boolean.class, required = true,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_VIDEO_FRAME_FILTER_NEW = "key_video_frame_filter_new";

    /**
     * 视频相关配置<br>
     * 视频回调为YUV时的YUV格式是nv21还是i420<br>
     * Video related configuration<br>
     * YUV format of the video callback, nv21 or i420<br>
     */
    @FieldGuard(
            owner = Integer.class, ids = {1, 13}, required = true,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_VIDEO_FRAME_FILTER_FORMAT = "key_video_frame_filter_format";

    /**
     * 是否在渲染时旋转视频<br>
     * Boolean类型<br>
     * Whether the video is rotated while rendering.<br>
     * Type Boolean
     */
    @FieldGuard(
            owner = Boolean.class, required = true,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_VIDEO_ROTATE_IN_RENDING = "key_video_rotate_in_rending";

    /**
     * 发送的图像是否镜像<br>
     * Whether the transmitted image is mirrored
     */
    @FieldGuard(
            owner = Boolean.class, required = true,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_VIDEO_TRANSPORT_MIRROR = "key_video_transport_mirror";
    /**
     * 本地预览图像是否镜像<br>
     * Whether the local preview image is mirrored.
     */
    @FieldGuard(
            owner = Boolean.class, required = true,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_VIDEO_LOCAL_PREVIEW_MIRROR = "key_video_local_preview_mirror";

    /**
     * 配置SDK视频编解码器模式<br>
     * 视频编码采用自动、硬件或软件编解码<br>
     * Video codec modes: auto, hardware or software
     */
    public static final String MEDIA_CODEC_AUTO = "media_codec_auto";
    /**
     * This value and its two siblings are the only strings the tags check accepts for
     * KEY_VIDEO_ENCODER_MODE and KEY_VIDEO_DECODER_MODE. Changing the text changes what callers
     * must pass.
     */
    public static final String MEDIA_CODEC_HARDWARE = "media_codec_hardware";
    public static final String MEDIA_CODEC_SOFTWARE = "media_codec_software";
    /**
     * 编码方式<br>
     * Video encoder mode, one of the codec modes
     */
    @FieldGuard(
            owner = String.class, tags = {MEDIA_CODEC_AUTO, MEDIA_CODEC_HARDWARE, MEDIA_CODEC_SOFTWARE}, required = true,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_VIDEO_ENCODER_MODE = "key_video_encoder_mode";

    /**
     * 解码方式<br>
     * Video decoder mode, one of the codec modes
     */
    @FieldGuard(
            owner = String.class, tags = {MEDIA_CODEC_AUTO, MEDIA_CODEC_HARDWARE, MEDIA_CODEC_SOFTWARE}, required = true,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_VIDEO_DECODER_MODE = "key_video_decoder_mode";

    /**
     * 是否上报视频帧率<br>
     * Whether the video frame rate is reported
     */
    @FieldGuard(
            owner = Boolean.class, required = true,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_VIDEO_FPS_REPORTED = "key_video_fps_reported";

    /**
     * 视频采集设备固定角度<br>
     * Fixed angle of the video capture device
     * <p>
     * 整数类型<br>
     * Type integer
     */
    @FieldGuard(
            owner = Integer.class, ids = {0, 1, 2, 3}, required = false,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_DEVICE_FIXED_ROTATION = "key_device_fixed_rotation";

    /**
     * 视频采集设备默认角度<br>
     * 整数类型<br>
     * Video capture device default angle
     * <p>
     * {@link #KEY_DEVICE_FIXED_ROTATION}
     */
    @FieldGuard(
            owner = Integer.class, ids = {0, 1, 2, 3}, required = false,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_DEVICE_DEFAULT_ROTATION = "key_device_default_rotation";

    /**
     * 固定偏移参数<br>
     * 设置视频采集偏差角度，在采集角度上添加额外的偏差处理<br>
     * 整数类型<br>
     * Deviation angle added to the video capture angle, integer.
     */
    @FieldGuard(
            owner = Integer.class, ids = {0, 1, 2, 3}, required = false,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_DEVICE_ROTATION_FIXED_OFFSET = "key_device_rotation_fixed_offset";

    /**
     * 视频采集方向<br>
     * 整数类型<br>
     * Video capture direction, integer
     */
    @FieldGuard(
            owner = Integer.class, ids = {0, 2, 3, 1}, required = true,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_VIDEO_CAPTURE_ORIENTATION = "key_video_capture_orientation";

    /**
     * 视频帧率<br>
     * 整数类型<br>
     * Video frame rate, integer
     */
    @FieldGuard(
            owner = Integer.class, ids = {5, 8, 10, 15, 20, 25, 30}, required = true,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_VIDEO_FRAME_RATE = "key_video_frame_rate";

    /**
     * 视频比例裁剪<br>
     * 整数类型<br>
     * Video ratio clipping, integer
     */
    @FieldGuard(
            owner = Integer.class, ids = {0, 4, 2, 3, 1, 5, 6}, required = true,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_VIDEO_FIXED_CROP_RATIO = "key_video_fixed_crop_ratio";

    /**
     * 视频质量设置<br>
     * 整数类型<br>
     * Video quality settings, integer
     */
    @FieldGuard(
            owner = Integer.class, ids = {1, 2, 3, 4, 6, 5, 7, 0}, required = true,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_VIDEO_QUALITY = "key_video_quality";


    /**
     * 本地视频预览质量设置<br>
     * Local video preview quality settings
     * <p>
     * 取值与{@link #KEY_VIDEO_QUALITY}相同<br>
     * Takes the same values as {@link #KEY_VIDEO_QUALITY}.
     */
    @FieldGuard(
            owner = Integer.class, ids = {1, 2, 3, 4, 6, 5, 7, 0}, required = true,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_VIDEO_PREVIEW_QUALITY = "key_video_preview_quality";

    /**
     * 视频最大码率设置<br>
     * 整数类型<br>
     * Video maximum bit rate setting, integer
     */
    @FieldGuard(
            owner = Integer.class, required = true,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_VIDEO_MAX_BITRATE = "key_video_max_bitrate";
    /**
     * 硬件编码支持情况<br>
     * 布尔值类型<br>
     * Note：<br>
     * 该配置不可外部配置，仅拉取数据
     * Hardware encoding support, Boolean.
     * This configuration cannot be configured externally and only pulls data.
     */
    @FieldGuard(
            owner = Boolean.class, required = true,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.READ)
    public static final String KEY_VIDEO_SUPPORTED_HW_ENCODER = "key_video_supported_hw_encoder";
    /**
     * 硬解码支持情况<br>
     * 布尔值类型<br>
     * Note：<br>
     * 该配置不可外部配置，仅拉取数据
     * Hardware decoding support, Boolean.
     * This configuration cannot be configured externally and only pulls data.
     */
    @FieldGuard(
            owner = Boolean.class, required = true,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.READ)
    public static final String KEY_VIDEO_SUPPORTED_HW_DECODER = "key_video_supported_hw_decoder";

    /**
     * 开启P2P<br>
     * 布尔值类型<br>
     * Turn on P2P, Boolean type
     */
    @FieldGuard(
            owner = Boolean.class, required = false,
            privilege = Privilege.PROTECTED, accessPolicy = AccessPolicy.WRITE)
    @Hide
    public static final String KEY_NET_P2P = "key_net_p2p";

    /**
     * 视频发送加密类型<br>
     * 整数类型<br>
     * Video encryption type, integer
     */
    @FieldGuard(
            owner = Integer.class, ids = {2, 3, 4, 5, 6}, required = false,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    @Hide
    public static final String KEY_VIDEO_ENCRYPT_TYPE = "key_video_encrypt_type";
    /**
     * 视频发送加密密钥<br>
     * 字符串类型<br>
     * Video transmission encryption key, type string.
     */
    @FieldGuard(
            owner = String.class, required = false,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    @Hide
    public static final String KEY_VIDEO_ENCRYPT_KEY = "key_video_encrypt_key";

    /**
     * 网络库音频回环<br>
     * 布尔值类型<br>
     * Audio loopback in the network library, Boolean type
     */
    @FieldGuard(
            owner = Boolean.class, required = false,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_NETLIB_AUDIO_LOOPBACK = "key_netlib_audio_loopback";
    /**
     * This takes a Boolean and is not required, so runtimeSupported reports false for it, while
     * writeSupported reports true.
     */
    @FieldGuard(
            owner = Boolean.class, required = false,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_NETLIB_VIDEO_LOOPBACK = "key_netlib_video_loopback";

    /**
     * 直播模式<br>
     * 布尔值类型<br>
     * Live mode, Boolean type
     */
    @FieldGuard(
            owner = Boolean.class, required = false,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_SESSION_LIVE_MODE = "key_session_live_mode";

    /**
     * 服务器声音录制<br>
     * 布尔值类型<br>
     * Server audio recording, Boolean type
     */
    @FieldGuard(
            owner = Boolean.class, required = false,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_SERVER_AUDIO_RECORD = "key_server_audio_record";

    /**
     * 服务器视频录制<br>
     * 布尔值类型<br>
     * Server video recording, Boolean type
     */
    @FieldGuard(
            owner = Boolean.class, required = false,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_SERVER_VIDEO_RECORD = "key_server_video_record";

    /**
     * 直播推流URL<br>
     * 字符串类型<br>
     * Live streaming URL, string type
     */
    @FieldGuard(
            owner = String.class, required = true,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_SESSION_LIVE_URL = "key_session_live_url";
    /**
     * 服务器直播录制<br>
     * 布尔值类型<br>
     * Server live recording, type Boolean.
     */
    @FieldGuard(
            owner = Boolean.class, required = false,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_SERVER_LIVE_RECORD = "key_server_live_record";

    /**
     * 直播视频合成布局<br>
     * 针对需要合成的直播视频流，可以设置合成的布局<br>
     * Live video compositing layout for the video streams to be composited.
     */

    @FieldGuard(
            owner = RtcLiveCompositingLayout.class, required = false,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_SESSION_LIVE_COMPOSITING_LAYOUT = "key_session_live_compositing_layout";

    /**
     * 配置服务器私有化地址<br>
     * 字符串类型<br>
     * Configure the server private address, string type
     */
    @FieldGuard(
            owner = String.class, required = false,
            privilege = Privilege.PROTECTED, accessPolicy = AccessPolicy.WRITE)
    @Hide
    public static final String KEY_SESSION_PRIVATE_SERVER = "key_session_private_server";

    /**
     * 会话互动模式<br>
     * 布尔值类型<br>
     * Session interactive mode, Boolean type
     */
    @FieldGuard(
            owner = Boolean.class, required = false,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_SESSION_MULTI_MODE = "key_session_multi_mode";

    /**
     * 会话互动模式下的用户角色，参考key_session_multi_mode<br>
     * User role in the session interactive mode, see key_session_multi_mode
     */
    @FieldGuard(
            owner = Integer.class, ids = {1, 0}, required = true,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_SESSION_MULTI_MODE_USER_ROLE = "key_session_multi_mode_user_role";

    /**
     * 服务器下发的兼容性配置<br>
     * 字符串类型<br>
     * Compatibility configuration from the server, string type
     */
    @FieldGuard(
            owner = String.class, required = false,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_COMPATIBILITY_CONFIG_SERVER = "key_compatibility_config_server";

    /**
     * 本地兼容性配置<br>
     * 字符串类型<br>
     * Local compatibility configuration, string type
     */
    @FieldGuard(
            owner = String.class, required = false,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_COMPATIBILITY_CONFIG_LOCAL = "key_compatibility_config_local";

    /**
     * 测试服开启子协议部分test类型<br>
     * The test type of sub protocol in test service
     */
    @FieldGuard(
            owner = Boolean.class, required = false,
            privilege = Privilege.PROTECTED, accessPolicy = AccessPolicy.WRITE)
    @TestOnly
    public static final String KEY_PROFILES_ENABLE_ON_TEST_SERVER = "key_profiles_enable_on_test_server";

    /**
     * profile流程日志开关<br>
     * Profile process log switch
     */
    @FieldGuard(
            owner = Boolean.class, required = true,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    @TestOnly
    public static final String KEY_PROFILE_TRACE_FLAG_DEBUG = "key_profile_trace_flag_debug";

    /**
     * 是否启用GPL协议相关功能<br>
     * Whether GPL licensed features are enabled
     */
    @FieldGuard(
            owner = Boolean.class, required = false,
            privilege = Privilege.PROTECTED, accessPolicy = AccessPolicy.WRITE)
    @Hide
    public static final String KEY_SDK_ENABLE_GPL = "key_sdk_enable_gpl";

    /**
     * 调度服务器连接转发地址<br>
     * Forwarded address of the dispatcher connection
     */
    @FieldGuard(
            owner = String.class, required = false,
            privilege = Privilege.PROTECTED, accessPolicy = AccessPolicy.WRITE)
    @Hide
    @TestOnly
    public static final String KEY_DISPATCHER_FORWARDED_IP = "key_dispatcher_forwarded_ip";

    /**
     * 本地视频编解码<br>
     * 字符串类型<br>
     * Local video encoding and decoding, string type
     */
    @FieldGuard(
            owner = String.class, required = false,
            privilege = Privilege.PROTECTED, accessPolicy = AccessPolicy.WRITE)
    @Hide
    public static final String KEY_LOCAL_ENCODE_DECODE_VIDEO = "key_local_encode_decode_video";

    /**
     * 服务器录制时是否录制扬声器播放声音<br>
     * Whether to record the sound played by the speaker during server recording<br>
     */
    @FieldGuard(
            owner = Boolean.class, required = false,
            privilege = Privilege.PUBLIC, accessPolicy = AccessPolicy.WRITE)
    public static final String KEY_SERVER_RECORD_SPEAKER = "key_server_record_speaker";

    /**
     * This holds the values set on this instance, keyed by parameter string. A key can be present
     * with a null value after setRequestKey.
     */
    private final HashMap mParameters = new HashMap();
    /**
     * This stays null until initKeysStatic runs. Every static accessor calls that method before
     * touching it, and once filled the registry is shared by all instances.
     */
    private static volatile HashMap mKeys;


    /**
     * Every instance fills the static registry first, because setObject reads mKeys directly.
     */
    public RtcParameters() {
        initKeysStatic();
    }

    /**
     * An unregistered key has no guard, so the switch below throws NullPointerException instead of
     * returning false. A PUBLIC key grants access for any flag, including null.
     */
    public static boolean checkPrivilege(String key, Privilege flag) {
        initKeysStatic();
        FieldGuard guard = (FieldGuard) mKeys.get(key);
        switch (guard.privilege()) {
            case PUBLIC:
                return true;
            case PROTECTED: {
                // A PROTECTED key is granted to PROTECTED or PRIVATE callers. Any other flag falls
                // through the break to false.
                if (flag == Privilege.PROTECTED || flag == Privilege.PRIVATE) return true;
            }
            break;
            case PRIVATE: {
                // A PRIVATE key is granted only to a PRIVATE caller.
                return flag == Privilege.PRIVATE;
            }
        }
        return false;
    }

    /**
     * 通过key值获取允许设置的value类型<br>
     * Gets the value type that allows setting by key
     *
     * @param key 参数Key值
     */

    public static Class getKeyType(String key) {
        initKeysStatic();
        Set<String> set = mKeys.keySet();
        // This linear scan returns the same result as a direct lookup. An unregistered key returns
        // null rather than throwing.
        for (String k : set) {
            if (k.equals(key)) {
                return ((FieldGuard) mKeys.get(k)).owner();
            }
        }
        return null;
    }

    /**
     * @return privilege可读参数键值<br>
     * privilege return readable parameter key
     */
    public static Set getReadableKeys(Privilege flag) {
        initKeysStatic();
        Set<String> set = new HashSet<>(mKeys.size());
        //循环keys，输出可读变量
        for (String key : (Set<String>) mKeys.keySet()) {
            // Only PUBLIC keys are listed, plus PROTECTED keys when the flag is exactly PROTECTED;
            // a PRIVATE flag gets only PUBLIC keys. The access policy is ignored, so READ-only
            // keys such as KEY_VIDEO_SUPPORTED_HW_ENCODER are included.
            if (((FieldGuard) mKeys.get(key)).privilege() == Privilege.PUBLIC || (((FieldGuard) mKeys.get(key)).privilege() == Privilege.PROTECTED && flag == Privilege.PROTECTED)) {
                set.add(key);
            }
        }
        return set;
    }

    /**
     * @return privilege可读参数键值<br>
     * privilege return readable parameter key<br>
     * <p>
     * 循环并筛选keys，输出可读变量
     */
    public static Set getReadableKeys(Set keys, Privilege flag) {
        initKeysStatic();
        Set<String> set = new HashSet<>(mKeys.size());
        //循环并筛选keys，输出可读变量
        for (String key : (Set<String>) keys) {
            // Every key passed in must be registered. An unknown key yields a null config, and the
            // privilege call throws NullPointerException.
            FieldGuard config = (FieldGuard) mKeys.get(key);
            if (config.privilege() == Privilege.PUBLIC || (config.privilege() == Privilege.PROTECTED && flag == Privilege.PROTECTED)) {
                set.add(key);
            }
        }
        return set;
    }

    /**
     * @return privilege可写参数键值<br>
     * privilege return writeable parameter key
     * <p>
     * 循环并筛选keys，输出可写变量
     */
    public static Set getWritableKeys(Set keys, Privilege flag) {
        initKeysStatic();
        Set<String> set = new HashSet<>(mKeys.size());
        //循环并筛选keys，输出可写变量
        for (String key : (Set<String>) keys) {
            // As in the readable filter, an unregistered key in the input set throws
            // NullPointerException here.
            FieldGuard config = (FieldGuard) mKeys.get(key);
            // Unlike the readable filters, this one also requires the WRITE policy.
            // KEY_VIDEO_SUPPORTED_HW_ENCODER and KEY_VIDEO_SUPPORTED_HW_DECODER are never
            // returned.
            if (config.accessPolicy() == AccessPolicy.WRITE && (config.privilege() == Privilege.PUBLIC || (config.privilege() == Privilege.PROTECTED && flag == Privilege.PROTECTED))) {
                set.add(key);
            }
        }
        return set;
    }

    /**
     * This builds the key registry at most once per class load. The second null check inside the
     * lock stops two threads that both saw null from scanning the fields twice.
     */
    private static void initKeysStatic() {
        if (mKeys != null) return;
        synchronized (RtcParameters.class) {
            if (mKeys != null) return;
            // Only static fields that carry a FieldGuard become keys. The AUDIO_EFFECT_MODE_*,
            // MEDIA_CODEC_* and FEATURE_STATISTICS_* constants are values or markers, not keys, so
            // setObject rejects them as unsupported.
            HashMap keys = new HashMap();
            //保存每个带注解的静态字段的key值及其注解
            List<Field> fields = ReflectUtil.getClassStaticField(RtcParameters.class);
            for (Field key : fields) {
                FieldGuard param = ReflectUtil.getFieldAnnotationsByType(key, FieldGuard.class);
                if (param != null) {
                    try {
                        // The map is keyed by each constant's string value, not by the field name:
                        // reading the static field with a null receiver turns KEY_VIDEO_FRAME_RATE
                        // into "key_video_frame_rate". Two constants holding the same string would
                        // share one entry, and the field read later would overwrite the earlier
                        // guard.
                        keys.put((String) key.get(null), param);
                    } catch (IllegalAccessException e) {
                        // A field that cannot be read is only logged. Its key stays out of the
                        // registry, so setObject will later reject it and runtimeSupported and
                        // writeSupported will report false.
                        e.printStackTrace();
                    }
                }
            }
            mKeys = keys;
        }
    }

    /**
     * 该key是否支持在运行时设置<br>
     * Whether the key is supported at runtime
     *
     * @return 未知key返回false<br>
     * return false for an unknown key
     */
    public static boolean runtimeSupported(String key) {
        // This reports the guard's required flag. For example, KEY_VIDEO_FRAME_RATE gives true and
        // KEY_AUDIO_HIGH_QUALITY gives false. An unknown key gives false instead of throwing.
        initKeysStatic();
        FieldGuard guard = (FieldGuard) mKeys.get(key);
        if (guard == null) return false;
        return guard.required();
    }

    public static boolean writeSupported(String key) {
        initKeysStatic();
        FieldGuard guard = (FieldGuard) mKeys.get(key);
        if (guard == null) return false;
        // A key with the READ policy returns false even though it is registered.
        return guard.accessPolicy() == AccessPolicy.WRITE;
    }

    /**
     * 清除所有设置的参数<br>
     * Remove all set parameters
     */
    public void clear() {
        mParameters.clear();
    }

    /**
     * 是否包含与key对应的参数<br>
     * Whether to include parameters corresponding to key
     *
     * @param key 参数键值
     */
    public final boolean containsKey(String key) {
        return mParameters.containsKey(key);
    }

    /**
     * 获取与key对应的bool参数<br>
     * 若获取为空，则抛出异常<br>
     * Gets the bool parameter corresponding to key
     * Throw an exception if fetch is empty
     *
     * @param key Parameter ID
     * @return bool参数值
     */
    public final boolean getBoolean(String key) {
        // Casting to a primitive unboxes the value. A missing key or a stored null throws
        // NullPointerException, and a value of another type throws ClassCastException.
        return (boolean) mParameters.get(key);
    }

    /**
     * 获取与key对应的float参数<br>
     * 若获取为空，则抛出异常<br>
     * Gets the Float parameter corresponding to Key.
     * Throw an exception if fetch is empty
     *
     * @param key Parameter ID
     * @return float参数值
     */
    public final float getFloat(String key) {
        // The stored value must be a Float for the unboxing to succeed. A missing key or null
        // throws NullPointerException.
        return (float) mParameters.get(key);
    }

    /**
     * 获取与key对应的int参数<br>
     * 若获取为空，则抛出异常<br>
     * Gets the int parameter corresponding to key
     * Throw an exception if fetch is empty
     *
     * @param key Parameter ID
     * @return int参数值
     */
    public final int getInteger(String key) {
        // A missing key or a stored null throws NullPointerException. A non-Integer value throws
        // ClassCastException.
        return (int) mParameters.get(key);
    }

    /**
     * 获取与key对应的类型参数<br>
     * 注意：调用该方法需知道参数的类型，否则将无法预期
     * Gets the parameter corresponding to key.
     *
     * @param key 参数键值
     */
    public final Object getObject(String key) {
        // A missing key and a key stored as null both return null, so containsKey is needed to
        // tell them apart.
        return mParameters.get(key);
    }

    /**
     * 获取与key对应的string参数<br>
     * Gets the string parameter corresponding to key
     *
     * @param key 参数键值
     */
    public final String getString(String key) {
        // A missing key returns null. A stored value of another type throws ClassCastException.
        return (String) mParameters.get(key);
    }

    /**
     * 获取全部key的值<br>
     * Gets the value of all key
     */
    public Set keys() {
        // HashMap.keySet is a live view. Removing from it removes the parameter, and later sets
        // show up in it.
        return mParameters.keySet();
    }

    /**
     * 移除指定参数值<br>
     * Remove the specified parameter value
     *
     * @param key 参数键值
     */
    public void removeParameters(String key) {
        // This is not checked against the registry, so an unknown or PRIVATE key is simply a
        // no-op.
        mParameters.remove(key);
    }

    /**
     * 设置与key对应的bool参数<br>
     * Sets the bool parameter corresponding to key
     *
     * @param key 参数键值
     */
    public final void setBoolean(String key, Boolean value) {
        // This shares all of setObject's checks. A null Boolean is stored without a type check.
        setObject(key, value);
    }

    /**
     * 设置与key对应的float参数<br>
     * Sets the Float parameter corresponding to Key.
     *
     * @param key 参数键值
     */
    public final void setFloat(String key, Float value) {
        setObject(key, value);
    }

    /**
     * 设置与key对应的int参数<br>
     * Sets the int parameter corresponding to key
     *
     * @param key 参数键值
     */
    public final void setInteger(String key, Integer value) {
        // A value outside the key's ids list is rejected by setObject, not here.
        setObject(key, value);
    }

    /**
     * @param name 参数键值
     */
    public final void setObject(String name, Object value) {
        Checker.checkNotNull(name, "name is null");
        // mKeys is read here without calling initKeysStatic. This only works because the
        // constructor has already filled the registry for any instance that can reach this method.
        FieldGuard guard = (FieldGuard) mKeys.get(name);
        if (guard == null) {
            throw new IllegalArgumentException(name.toUpperCase() + " unsupported!");
        }
        // PRIVATE keys are refused here whatever the caller's privilege, so they can never be
        // stored through this method.
        if (guard.privilege() == Privilege.PRIVATE) {
            throw new IllegalArgumentException(name.toUpperCase() + " is a private key!");
        }
        // A null value skips the type, ids and tags checks. Any registered key that is not PRIVATE
        // can therefore be stored as null, and setRequestKey relies on this.
        if (value != null) {
            //判断Key值与类型的对应匹配<br>
            //Judge keys with the corresponding match of type
            if (!guard.owner().isInstance(value)) {
                throw new IllegalArgumentException(name.toUpperCase() + " target type illegal, need " + guard.owner().getName() + ".");
            }
            //整型值必须在允许的取值列表中
            if (guard.ids().length > 0 && !ArrayUtils.contains(guard.ids(), (int) value)) {
                throw new IllegalArgumentException(name.toUpperCase() + " target value illegal, please use " + Arrays.toString(guard.ids()));
            }

            //字符串值必须在允许的取值列表中
            if (guard.tags().length > 0 && !ArrayUtils.contains(guard.tags(), value)) {
                throw new IllegalArgumentException(name.toUpperCase() + " target value illegal, please use " + Arrays.toString(guard.tags()));
            }
        }

        // This replaces any earlier value for the same key. A null value still counts as a present
        // key.
        mParameters.put(name, value);
    }

    /**
     * 该方法只用于setRequested系列方法，勿用于其他地方<br>
     * This method is only used for the SetRequested series method, and is not used elsewhere.
     *
     * @param key 参数键值
     */
    public final void setRequestKey(String key) {
        // This stores null under the key. containsKey then reports true, while getBoolean or
        // getInteger on that key would throw NullPointerException when unboxing. The key must
        // still be registered and not PRIVATE.
        setObject(key, null);
    }

    /**
     * 该方法只用于setRequested系列方法，勿用于其他地方<br>
     * This method is only used for the SetRequested series method, and is not used elsewhere.
     *
     * @param keys 参数键值
     */
    public final void setRequestKeys(Set keys) {
        // Each key goes through setObject one at a time. An unregistered or PRIVATE key throws
        // partway through, leaving the keys before it already set to null.
        for (String key : (Set<String>) keys) {
            setRequestKey(key);
        }
    }

    /**
     * 设置与key对应的string参数<br>
     * Set up the string parameter corresponding to Key
     *
     * @param key 参数键值
     */
    public final void setString(String key, String value) {
        setObject(key, value);
    }

    /**
     * 参数转成字符串形式<br>
     * Parameter to string form
     *
     * @return 字符串格式<br>
     * return String format
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        // The order follows HashMap iteration, not the order in which keys were set. A null value
        // is written as "null".
        Set<String> set = mParameters.keySet();
        for (String key : set) {
            buf.append(key);
            buf.append("=");
            buf.append(mParameters.get(key));
            buf.append(";");
        }

        // This drops the final ";". For example, two entries give "a=1;b=true", and an empty map
        // gives an empty string.
        if (buf.length() > 0) {
            buf.deleteCharAt(buf.length() - 1);
        }
        return buf.toString();
    }

}

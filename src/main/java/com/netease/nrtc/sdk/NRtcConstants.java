/*
 * Groups the SDK's int and String constants into nested interfaces, one per concern, such as
 * errors, roles, connection and device states, audio and video options, live and room-server
 * codes, and encryption types. Fields of an interface are implicitly public static final, so
 * callers use them as compile-time constants, for example NRtcConstants.VideoQuality.QUALITY_720P.
 * Values repeat across groups, so an int only has meaning together with the group it came from.
 */
package com.netease.nrtc.sdk;

public interface NRtcConstants {
    /**
     * Local errors use 11001 to 11005, while join and reserve errors use small numbers such as
     * 400, 401 and 417, which RoomServerCode also defines.
     */
    interface ErrorCode {
        int LOCAL_ERROR_CHANNEL_DISCONNECTED = 11001;
        int LOCAL_ERROR_VERSION_LOCAL_LOW = 11002;
        int LOCAL_ERROR_VERSION_REMOTE_LOW = 11003;
        int LOCAL_ERROR_CHANNEL_CLOSED = 11004;
        int LOCAL_ERROR_CHANNEL_KICKED = 11005;
        int JOIN_ERROR_CONNECT_SERVER_TIMEOUT = 101;
        int JOIN_ERROR_MODE_INCORRECT = 102;
        int JOIN_ERROR_LIVE_MODE_INCORRECT = 103;
        int JOIN_ERROR_LIVE_USER_LIMIT = 104;
        int JOIN_ERROR_LIVE_HOST_LIMIT = 105;
        int JOIN_ERROR_LIVE_HOST_INVALID = 106;
        int JOIN_ERROR_SAMPLE_RATE_ILLEGALITY = 301;
        int JOIN_ERROR_INVALID_CHANNEL = 417;
        int JOIN_ERROR_INVALID_PARAMS = 400;
        int JOIN_ERROR_AUTH_FAILED = 401;
        int JOIN_ERROR_LIVE_LAYOUT_ERROR = 208;
        int RESERVE_ERROR_INVALID_PARAMETER = 414;
        int RESERVE_ERROR_MORE_THAN_TWO_USER = 600;
        int RESERVE_ERROR_RESERVE_SERVER_FAIL = 601;
    }

    interface ErrorEvent {
        int EVENT_RESERVE = 1;
        int EVENT_JOIN = 2;
        int EVENT_LOCAL = 3;
    }

    interface UserRole {
        int NORMAL = 0;
        int AUDIENCE = 1;
    }

    interface UserQuitType {
        int TIMEOUT = -1;
        int NORMAL = 0;
    }

    /**
     * Values step by 10 from 0 to 70 and leave gaps, so compare them for equality rather than
     * treating them as contiguous.
     */
    interface ConnectionType {
        int CONNECTION_UNKNOWN = 0;
        int CONNECTION_ETHERNET = 10;
        int CONNECTION_WIFI = 20;
        int CONNECTION_4G = 30;
        int CONNECTION_3G = 40;
        int CONNECTION_2G = 50;
        int CONNECTION_BLUETOOTH = 60;
        int CONNECTION_NONE = 70;
    }

    /**
     * The five values run contiguously from 0 to 4.
     */
    interface ConnectStatus {
        int NONE = 0;
        int CONNECT_ING = 1;
        int CONNECTED = 2;
        int RE_CONNECT_ING = 3;
        int DISCONNECT = 4;
    }

    /**
     * Camera events lie between 1001 and 1111 and audio recorder and mixing events between 3001
     * and 3104, so the thousands digit separates the video events from the audio ones.
     */
    interface DeviceEvent {
        int VIDEO_CAMERA_OPENING = 1001;
        int VIDEO_CAMERA_OPEN_ERROR = 1002;
        int VIDEO_CAMERA_RUNNING_FREEZED = 1003;
        int VIDEO_CAMERA_CLOSED = 1004;
        int VIDEO_CAMERA_OPENED = 1005;
        int VIDEO_CAMERA_SWITCH_OK = 1110;
        int VIDEO_CAMERA_SWITCH_ERROR = 1111;
        int AUDIO_RECORDER_OPENING = 3001;
        int AUDIO_RECORDER_OPEN_ERROR = 3002;
        int AUDIO_RECORDER_RUNNING_FREEZED = 3003;
        int AUDIO_RECORDER_CLOSED = 3004;
        int AUDIO_RECORDER_OPENED = 3005;
        int AUDIO_MIXING_ERROR = 3102;
        int AUDIO_MIXING_FINISHED = 3104;
    }

    interface AudioDevice {
        int SPEAKER_PHONE = 0;
        int WIRED_HEADSET = 1;
        int EARPIECE = 2;
        int BLUETOOTH_HEADSET = 3;
        int WIRED_SPEAKER = 4;
        int BLUETOOTH_SPEAKER = 5;
    }

    /**
     * The values are not contiguous (1, 6, 256), and DEFAULT (1) is the osType that
     * EngineConfig.Builder uses when none is set.
     */
    interface OSCategory {
        int DEFAULT = 1;
        int WATCH = 256;
        int TV = 6;
    }

    interface AudioCodecs {
        int Codec_G711 = 2;
        int Codec_G722 = 3;
        int Codec_Opus = 4;
        int Codec_ILBC = 5;
    }

    /**
     * VIDEO_OFF is -1, below EXCELLENT (0), so sorting by value would rank video-off ahead of
     * excellent.
     */
    interface NetworkQuality {
        int VIDEO_OFF = -1;
        int EXCELLENT = 0;
        int ORDINARY = 1;
        int BAD = 2;
    }

    /**
     * The numbering does not follow resolution: QUALITY_720P is 5 but QUALITY_540P is 6, so
     * ordering by value places 720P below 540P.
     */
    interface VideoQuality {
        int QUALITY_DEFAULT = 0;
        int QUALITY_LOW = 1;
        int QUALITY_MEDIUM = 2;
        int QUALITY_HIGH = 3;
        int QUALITY_480P = 4;
        int QUALITY_540P = 6;
        int QUALITY_720P = 5;
        int QUALITY_1080P = 7;
    }

    interface VideoScalingType {
        int SCALE_ASPECT_FIT = 0;
        int SCALE_ASPECT_FILL = 1;
        int SCALE_ASPECT_BALANCED = 2;
    }

    interface AudioSampleRate {
        int SAMPLE_RATE_8000_HZ = 8000;
        int SAMPLE_RATE_16000_HZ = 16000;
        int SAMPLE_RATE_32000_HZ = 32000;
        int SAMPLE_RATE_48000_HZ = 48000;
    }

    interface ChannelProfile {
        int CHANNEL_PROFILE_DEFAULT = 0;
        int CHANNEL_PROFILE_HIGH_QUALITY_MUSIC = 1;
    }

    interface VideoQualityStrategy {
        int PreferFrameRate = 1;
        int PreferImageQuality = 2;
        int ScreenSharing = 3;
    }

    /**
     * No value 1 is defined; the only options are 0 and 2.
     */
    interface PublishFallbackOption {
        int STREAM_FALLBACK_DISABLED = 0;
        int STREAM_FALLBACK_AUDIO_ONLY = 2;
    }

    interface VideoFrameRate {
        int FRAME_RATE_5 = 5;
        int FRAME_RATE_8 = 8;
        int FRAME_RATE_10 = 10;
        int FRAME_RATE_15 = 15;
        int FRAME_RATE_20 = 20;
        int FRAME_RATE_25 = 25;
        int FRAME_RATE_30 = 30;
    }

    interface AudioProcessDumpFlag {
        int kApmDisable = 0;
        int kApmAllDump = 1;
        int kApmKeyDump = 2;
        int kApmAecKeyDump = 100;
        int kApmAecDetailDump = 101;
        int kApmAecmKeyDump = 200;
        int kApmNsKeyDump = 300;
        int kApmAgcKeyDump = 400;
    }

    interface AudioEffect {
        int AUDIO_EFFECT_PRELOAD_SUCCESS = 3201;
        int AUDIO_EFFECT_PRELOAD_COUNT_LIMIT = 3202;
        int AUDIO_EFFECT_PRELOAD_TOO_LONG = 3203;
        int AUDIO_EFFECT_PRELOAD_FAILED = 3204;
        int AUDIO_EFFECT_PLAY_COMPLETE = 3205;
    }

    /**
     * The values 0, 1, 2, 4 and 6 skip 3 and 5, so a range check alone cannot validate a value.
     */
    interface VideoCropRatio {
        int CROP_RATIO_NONE = 0;
        int CROP_RATIO_16_9 = 1;
        int CROP_RATIO_4_3 = 2;
        int CROP_RATIO_1_1 = 4;
        int CROP_RATIO_9_8 = 6;
    }

    interface AudioRecordType {
        int REC_TYPE_AUDIO_WAV = 4;
        int REC_TYPE_AUDIO_AAC = 8;
    }

    interface CaptureVideoOrientation {
        int ORIENTATION_PORTRAIT = 0;
        int ORIENTATION_LANDSCAPE_RIGHT = 1;
        int ORIENTATION_PORTRAIT_UPSIDEDOWN = 2;
        int ORIENTATION_LANDSCAPE_LEFT = 3;
    }

    /**
     * These are String keys, so compare them with equals, because a String built at runtime with
     * the same text is not == to these literals.
     */
    interface MediaCodecMode {
        String MEDIA_CODEC_AUTO = "media_codec_auto";
        String MEDIA_CODEC_HARDWARE = "media_codec_hardware";
        String MEDIA_CODEC_SOFTWARE = "media_codec_software";
    }

    /**
     * Uses the same String-key form as MediaCodecMode and needs the same equals comparison.
     */
    interface AudioEffectMode {
        String AUDIO_EFFECT_MODE_DISABLE = "audio_effect_mode_disable";
        String AUDIO_EFFECT_MODE_PLATFORM_BUILTIN_PRIORITY = "audio_effect_mode_platform_builtin_priority";
        String AUDIO_EFFECT_MODE_SDK_BUILTIN_PRIORITY = "audio_effect_mode_sdk_builtin_priority";
    }

    /**
     * Live events run from 500 to 508, and 500 also appears in RoomServerCode, so a live event
     * code must not be read from that table.
     */
    interface LiveEventCode {
        int LIVE_INITIAL = 500;
        int LIVE_PIP_LAYOUT_ERROR = 501;
        int LIVE_START_CONNECTING = 502;
        int LIVE_CONNECTED = 503;
        int LIVE_CONNECT_FAIL = 504;
        int LIVE_PUSHING = 505;
        int LIVE_PUSH_FAIL = 506;
        int LIVE_INNER_ERROR = 507;
        int LIVE_USER_COUNT_LIMIT = 508;
    }

    interface RoomServerCode {
        int ROOM_SERVER_REQUEST_OK = 200;
        int ROOM_SERVER_REQUEST_FAILED = 400;
        int ROOM_SERVER_REQUEST_INVALID = 401;
        int ROOM_SERVER_REQUEST_CHANNEL_NOT_EXIST = 404;
        int ROOM_SERVER_REQUEST_USER_NOT_EXIST = 405;
        int ROOM_SERVER_REQUEST_DATA_ERROR = 417;
        int ROOM_SERVER_REQUEST_TURN_SERVER_ERROR = 500;
        int ROOM_SERVER_REQUEST_SERVER_ERROR = 600;
        int ROOM_SERVER_NOT_LIVE_MODE = 300;
        int ROOM_SERVER_NOT_ANCHOR = 301;
    }

    interface AgcMode {
        int kAdaptiveAnalog = 0;
        int kAdaptiveDigital = 1;
        int kFixedDigital = 2;
    }

    interface ServerRecordMode {
        int MIX_AND_SINGLE = 0;
        int MIX = 1;
        int SINGLE = 2;
    }

    /**
     * Mixes two kinds of value in one group: publish models (0, 1) and video types (0, 2).
     * PUBLISH_MODEL_SINGLE_STREAM and VIDEO_TYPE_HIGH_RES are both 0, so only the parameter a
     * value is passed to tells them apart.
     */
    interface Subscribe {
        int PUBLISH_MODEL_SINGLE_STREAM = 0;
        int PUBLISH_MODEL_DUAL_STREAM = 1;
        int VIDEO_TYPE_HIGH_RES = 0;
        int VIDEO_TYPE_LOW_RES = 2;
    }

    /**
     * No type uses 1: NONE is 0 and the AES variants run from 2 to 6.
     */
    interface Encryption {
        int ENCRYPT_TYPE_NONE = 0;
        int ENCRYPT_TYPE_AES128ECB = 2;
        int ENCRYPT_TYPE_AES256CBC = 3;
        int ENCRYPT_TYPE_AES256CTR = 4;
        int ENCRYPT_TYPE_AES128XTS = 5;
        int ENCRYPT_TYPE_AES256XTS = 6;
    }
}

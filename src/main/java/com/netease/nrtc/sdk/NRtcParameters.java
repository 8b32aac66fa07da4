/*
 * Typed key/value store for engine settings, backed by a single RtcParameters that holds values
 * under each key's string name. Callers pick one of the static Key constants, or build one with
 * createSpecializedKey, and write values through set or the typed setters. They read values back
 * through get or the typed getters, which cast the stored Object. Each Key carries a name and a
 * value class in an RtcKey, plus writable and runtime flags that the constructor asks
 * RtcParameters for by name. The request-key methods register key names on the same backing store
 * and return this, so calls can be chained. The backing store can be exposed with getRawParameters
 * or replaced by a copy with setRawParameters.
 */
package com.netease.nrtc.sdk;

import com.netease.nrtc.engine.rawapi.RtcKey;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.sdk.audio.AgcConfig;
import com.netease.nrtc.sdk.video.LiveCompositingLayout;
import com.netease.yunxin.base.annotation.Hide;
import com.netease.yunxin.base.annotation.IntDef;
import com.netease.yunxin.base.annotation.Runtime;
import com.netease.yunxin.base.annotation.StringDef;
import com.netease.yunxin.base.annotation.Writable;
import com.netease.yunxin.base.utils.Checker;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 参数包装类
 */
public class NRtcParameters {
    // 键值
    /**
     * 开启或停用的默认方向配置
     */
    @IntDef({0, 1, 2, 3})
    @Writable
    public static final Key KEY_DEVICE_DEFAULT_ROTATION = new Key("key_device_default_rotation", Integer.class);

    /**
     * 本地视频输出方向
     */
    @IntDef({0, 1, 2, 3})
    @Writable
    public static final Key KEY_DEVICE_FIXED_ROTATION = new Key("key_device_fixed_rotation", Integer.class);

    /**
     * 指定角度偏移量
     */
    @IntDef({0, 1, 2, 3})
    @Writable
    public static final Key KEY_DEVICE_ROTATION_FIXED_OFFSET = new Key("key_device_rotation_fixed_offset", Integer.class);

    /**
     * 视频编码类型
     */
    @StringDef({
            "media_codec_auto",
            "media_codec_hardware",
            "media_codec_software"
    })
    @Runtime
    @Writable
    public static final Key KEY_VIDEO_ENCODER_MODE = new Key("key_video_encoder_mode", String.class);

    /**
     * 视频解码类型
     */
    @StringDef({
            "media_codec_auto",
            "media_codec_hardware",
            "media_codec_software"
    })
    @Runtime
    @Writable
    public static final Key KEY_VIDEO_DECODER_MODE = new Key("key_video_decoder_mode", String.class);

    /**
     * 是否支持硬件编码
     */
    @Runtime
    public static final Key KEY_VIDEO_SUPPORTED_HW_ENCODER = new Key("key_video_supported_hw_encoder", Boolean.class);

    /**
     * 是否支持硬件解码
     */
    @Runtime
    public static final Key KEY_VIDEO_SUPPORTED_HW_DECODER = new Key("key_video_supported_hw_decoder", Boolean.class);

    /**
     * 是否服务器录制音频
     */
    @Writable
    public static final Key KEY_SERVER_AUDIO_RECORD = new Key("key_server_audio_record", Boolean.class);

    /**
     * 是否服务器录制视频
     */
    @Writable
    public static final Key KEY_SERVER_VIDEO_RECORD = new Key("key_server_video_record", Boolean.class);

    /**
     * 服务器录制模式
     */
    @IntDef({0, 1, 2})
    @Writable
    public static final Key KEY_SERVER_RECORD_MODE = new Key("key_server_record_mode", Integer.class);

    /**
     * 是否录制非说话人
     */
    @Writable
    public static final Key KEY_SERVER_RECORD_SPEAKER = new Key("key_server_record_speaker", Boolean.class);

    /**
     * Boolean key with no doc comment; values set with it are stored under the name
     * key_server_live_record.
     */
    @Writable
    public static final Key KEY_SERVER_LIVE_RECORD = new Key("key_server_live_record", Boolean.class);

    /**
     * 音视频通话过程中是否支持距离感应器
     */
    @Writable
    public static final Key KEY_AUDIO_CALL_PROXIMITY = new Key("key_audio_call_proximity", Boolean.class);

    /**
     * 视频质量
     */
    @IntDef({1, 2, 3, 4, 6, 5, 0})
    @Runtime
    @Writable
    public static final Key KEY_VIDEO_QUALITY = new Key("key_video_quality", Integer.class);

    /**
     * 视频预览质量
     */
    @IntDef({1, 2, 3, 4, 6, 5, 0})
    @Runtime
    @Writable
    public static final Key KEY_VIDEO_PREVIEW_QUALITY = new Key("key_video_preview_quality", Integer.class);

    /**
     * 视频帧率
     */
    @IntDef({5, 10, 15, 20, 25, 30})
    @Runtime
    @Writable
    public static final Key KEY_VIDEO_FRAME_RATE = new Key("key_video_frame_rate", Integer.class);

    /**
     * 视频渲染角度
     */
    @Runtime
    @Writable
    public static final Key KEY_VIDEO_ROTATE_IN_RENDING = new Key("key_video_rotate_in_rending", Boolean.class);

    /**
     * 多人模式观众角色设置
     */
    @IntDef({1, 0})
    @Runtime
    @Writable
    public static final Key KEY_SESSION_MULTI_MODE_USER_ROLE = new Key("key_session_multi_mode_user_role", Integer.class);

    /**
     * 是否支持多房间模式
     */
    @Runtime
    @Writable
    public static final Key KEY_SESSION_MULTI_MODE = new Key("key_session_multi_mode", Boolean.class);

    /**
     * 帧率上报策略
     */
    @Runtime
    @Writable
    public static final Key KEY_VIDEO_FPS_REPORTED = new Key("key_video_fps_reported", Boolean.class);

    /**
     * 配置视频编码器的最大码率
     */
    @Runtime
    @Writable
    public static final Key KEY_VIDEO_MAX_BITRATE = new Key("key_video_max_bitrate", Integer.class);

    /**
     * 设置NoiseSuppressor策略
     */
    @StringDef({
            "audio_effect_mode_disable",
            "audio_effect_mode_platform_builtin_priority",
            "audio_effect_mode_sdk_builtin_priority"
    })
    @Writable
    public static final Key KEY_AUDIO_EFFECT_NOISE_SUPPRESSOR = new Key("key_audio_effect_noise_suppressor", String.class);

    /**
     * 设置回声消除策略
     */
    @StringDef({
            "audio_effect_mode_disable",
            "audio_effect_mode_platform_builtin_priority",
            "audio_effect_mode_sdk_builtin_priority"
    })
    @Writable
    public static final Key KEY_AUDIO_EFFECT_ACOUSTIC_ECHO_CANCELER = new Key("key_audio_effect_acoustic_echo_canceler", String.class);

    /**
     * 设置AutomaticGainControl策略
     */
    @StringDef({
            "audio_effect_mode_disable",
            "audio_effect_mode_platform_builtin_priority",
            "audio_effect_mode_sdk_builtin_priority"
    })
    @Writable
    public static final Key KEY_AUDIO_EFFECT_AUTOMATIC_GAIN_CONTROL = new Key("key_audio_effect_automatic_gain_control", String.class);

    /**
     * 设置远端AutomaticGainControl策略
     */
    @StringDef({
            "audio_effect_mode_disable",
            "audio_effect_mode_sdk_builtin_priority"
    })
    @Writable
    public static final Key KEY_AUDIO_EFFECT_FAR_END_AUTOMATIC_GAIN_CONTROL = new Key("key_audio_effect_far_end_automatic_gain_control", String.class);

    /**
     * 配置Agc策略
     */
    @Writable
    public static final Key KEY_AUDIO_EFFECT_AGC_CONFIG = new Key("key_audio_effect_agc_config", AgcConfig.class);

    /**
     * 配置far end Agc策略
     */
    @Writable
    public static final Key KEY_AUDIO_EFFECT_FAR_END_AGC_CONFIG = new Key("key_audio_effect_far_end_agc_config", AgcConfig.class);

    /**
     * 是否旁路直播模式
     */
    @Writable
    public static final Key KEY_SESSION_LIVE_MODE = new Key("key_session_live_mode", Boolean.class);

    /**
     * 设置旁路直播推流地址
     */
    @Runtime
    @Writable
    public static final Key KEY_SESSION_LIVE_URL = new Key("key_session_live_url", String.class);

    /**
     * 设置旁路直播画面布局
     */
    @Writable
    public static final Key KEY_SESSION_LIVE_COMPOSITING_LAYOUT = new Key("key_session_live_compositing_layout", LiveCompositingLayout.class);

    /**
     * 配置兼容性策略的服务器设置
     */
    @Writable
    public static final Key KEY_COMPATIBILITY_CONFIG_SERVER = new Key("key_compatibility_config_server", String.class);

    /**
     * 配置兼容性策略的本地设置
     */
    @Writable
    public static final Key KEY_COMPATIBILITY_CONFIG_LOCAL = new Key("key_compatibility_config_local", String.class);

    /**
     * 开启辅路视频
     */
    @Runtime
    @Writable
    public static final Key KEY_VIDEO_FRAME_FILTER = new Key("key_video_frame_filter", Boolean.class);

    /**
     * 开启辅路视频
     */
    @Runtime
    @Writable
    public final static Key KEY_VIDEO_FRAME_FILTER_NEW = new Key("key_video_frame_filter_new", Boolean.class);

    /**
     * 辅路视频格式
     */
    @IntDef({1, 13})
    @Runtime
    @Writable
    public static final Key KEY_VIDEO_FRAME_FILTER_FORMAT = new Key("key_video_frame_filter_format", Integer.class);

    /**
     * 开启辅路音频
     */
    @Runtime
    @Writable
    public static final Key KEY_AUDIO_FRAME_FILTER = new Key("key_audio_frame_filter", Boolean.class);

    /**
     * 是否上报音频说话人信息
     */
    @Runtime
    @Writable
    public static final Key KEY_AUDIO_REPORT_SPEAKER = new Key("key_audio_report_speaker", Boolean.class);

    /**
     * Integer key whose value set is declared by the annotation; the order of values inside IntDef
     * has no effect.
     */
    @IntDef({0, 2, 3, 1})
    @Runtime
    @Writable
    public static final Key KEY_VIDEO_CAPTURE_ORIENTATION = new Key("key_video_capture_orientation", Integer.class);

    /**
     * 视频裁剪相关
     */
    @IntDef({0, 4, 2, 1, 6})
    @Runtime
    @Writable
    public static final Key KEY_VIDEO_FIXED_CROP_RATIO = new Key("key_video_fixed_crop_ratio", Integer.class);

    /**
     * 本地视频预览和远端（app可以决定是否远端渲染时镜像）
     */
    @Runtime
    @Writable
    public static final Key KEY_VIDEO_LOCAL_PREVIEW_MIRROR = new Key("key_video_local_preview_mirror", Boolean.class);

    /**
     * 远端渲染时镜像
     */
    @Runtime
    @Writable
    public static final Key KEY_VIDEO_TRANSPORT_MIRROR = new Key("key_video_transport_mirror", Boolean.class);

    /**
     * 设置低延时高音质(不会影响回声消除、音量自动增益、噪声抑制等算法)
     */
    @Writable
    public static final Key KEY_AUDIO_HIGH_QUALITY = new Key("key_audio_high_quality", Boolean.class);

    /**
     * 调节播放信号音量大小，动态生效
     */
    @Runtime
    @Writable
    public static final Key KEY_AUDIO_ADJUST_PLAYBACK_SIGNAL_VOLUME = new Key("key_audio_adjust_playback_signal_volume", Integer.class);

    /**
     * 调节采集音量大小，动态生效
     */
    @Runtime
    @Writable
    public static final Key KEY_AUDIO_ADJUST_CAPTURED_SIGNAL_VOLUME = new Key("key_audio_adjust_captured_signal_volume", Integer.class);

    /**
     * 是否启用外部音频采集
     */
    @Writable
    @Deprecated
    public static final Key KEY_AUDIO_EXTERNAL_CAPTURE = new Key("key_audio_external_capture", Boolean.class);

    /**
     * 特殊音频编码格式
     */
    @IntDef({2, 5, 4, 3})
    @Writable
    public static final Key KEY_AUDIO_SPECIAL_CODEC = new Key("key_audio_special_codec", Integer.class);

    /**
     * 默认的音频采集采样率
     */
    @IntDef({8000, 16000, 32000, 48000})
    @Writable
    public static final Key KEY_AUDIO_CAPTURE_DEFAULT_SAMPLE_RATE = new Key("key_audio_capture_default_sample_rate", Integer.class);

    /**
     * 默认的音频播放采样率
     */
    @IntDef({8000, 16000, 32000, 48000})
    @Writable
    public static final Key KEY_AUDIO_PLAYBACK_DEFAULT_SAMPLE_RATE = new Key("key_audio_playback_default_sample_rate", Integer.class);

    /**
     * 音频DUMP Flag(调试用)
     */
    @Writable
    public static final Key KEY_AUDIO_PROCESS_DUMP_FLAG_DEBUG = new Key("key_audio_process_dump_flag_debug", Integer.class);

    /**
     * 启用本地编解码(调试用)
     */
    @Writable
    public static final Key KEY_LOCAL_ENCODE_DECODE_VIDEO = new Key("key_local_encode_decode_video", String.class);

    /**
     * 启用网络本地回环视频测试
     */
    @Writable
    public static final Key KEY_NETLIB_VIDEO_LOOPBACK = new Key("key_netlib_video_loopback", Boolean.class);

    /**
     * 启用网络本地回环音频测试
     */
    @Writable
    public static final Key KEY_NETLIB_AUDIO_LOOPBACK = new Key("key_netlib_audio_loopback", Boolean.class);

    /**
     * 性能trace测试
     */
    @Runtime
    @Writable
    public static final Key KEY_PROFILE_TRACE_FLAG_DEBUG = new Key("key_profile_trace_flag_debug", Boolean.class);

    /**
     * 在测试服务器有效
     */
    @Writable
    public static final Key KEY_PROFILES_ENABLE_ON_TEST_SERVER = new Key("key_profiles_enable_on_test_server", Boolean.class);

    /**
     * 配置dns转发ip
     */
    @Hide
    @Writable
    public static final Key KEY_DISPATCHER_FORWARDED_IP = new Key("key_dispatcher_forwarded_ip", String.class);

    /**
     * Backing store for every accessor, keyed by Key.name(). setRawParameters replaces this
     * reference, so an object obtained earlier from getRawParameters stops being linked to this
     * wrapper after that call.
     */
    private RtcParameters mRawParams = new RtcParameters();

    /**
     * 清除所有的键值对
     */
    public void clear() {
        // Delegates to the current backing store; a reference handed out by getRawParameters
        // before this call is the same object, so it sees the cleared state too.
        this.mRawParams.clear();
    }

    /**
     * 检查键值
     */
    public final boolean containsKey(Key key) {
        // The null check runs before key.name() is dereferenced.
        Checker.checkNotNull(key);
        // Lookup uses only the name, so type() plays no part: two keys with the same name but
        // different classes would hit the same entry.
        return this.mRawParams.containsKey(key.name());
    }

    /**
     * 获取键值
     */
    public final Object get(Key key) {
        // Same null check as containsKey before the name is read.
        Checker.checkNotNull(key);
        // Returns the raw stored Object; the typed getters below all build on this call.
        return this.mRawParams.getObject(key.name());
    }

    /**
     * 获取布尔类型数据
     */
    public final boolean getBoolean(Key key) {
        // The cast and unboxing assume a Boolean was stored: any other class throws
        // ClassCastException, and a null result throws NullPointerException on unboxing.
        return ((Boolean) get(key)).booleanValue();
    }

    /**
     * 获取浮点类型数据
     */
    public final float getFloat(Key key) {
        // Only a Float passes this cast; a Double or Integer stored through set(Key, Object)
        // throws ClassCastException, whereas setFloat autoboxes to Float and matches.
        return ((Float) get(key)).floatValue();
    }

    /**
     * 获取整形数据
     */
    public final int getInteger(Key key) {
        // Needs an Integer value; setInteger autoboxes an int to Integer, so values written that
        // way read back without error, while a null value fails when unboxed.
        return ((Integer) get(key)).intValue();
    }

    /**
     * Gives out the live backing object rather than a copy, so changes made through it show up in
     * this wrapper until setRawParameters swaps the store.
     */
    public RtcParameters getRawParameters() {
        return this.mRawParams;
    }

    /**
     * 获取字符串类型数据
     */
    public final String getString(Key key) {
        // A null value passes through the String cast without error; only a non-String value
        // throws ClassCastException.
        return (String) get(key);
    }

    /**
     * 移除键值对
     */
    public final void removeParameters(Key key) {
        // Null check before the name is used for removal.
        Checker.checkNotNull(key);
        // Removal is by name only, so any Key sharing that name removes the same entry.
        this.mRawParams.removeParameters(key.name());
    }

    /**
     * 设置键值对
     */
    public final void set(Key key, Object value) {
        // Null check applies to the key only; value may be null.
        Checker.checkNotNull(key);
        // Stores the value under the key's name without comparing it against type() or consulting
        // writable() here, so the stored class is whatever the caller passed.
        this.mRawParams.setObject(key.name(), value);
    }

    /**
     * 设置布尔类型数据
     */
    public final void setBoolean(Key key, boolean value) {
        set(key, value);
    }

    /**
     * 设置浮点类型数据
     */
    public final void setFloat(Key key, float value) {
        set(key, value);
    }

    /**
     * 设置整形数据
     */
    public final void setInteger(Key key, int value) {
        set(key, value);
    }

    /**
     * Copies entries into a fresh store instead of keeping the argument, so later changes to the
     * argument do not reach this wrapper.
     */
    public void setRawParameters(RtcParameters parameters) {
        // Earlier contents are dropped, even if the loop below copies nothing.
        this.mRawParams = new RtcParameters();
        // A null parameters argument throws NullPointerException here, since keys() is called on
        // it.
        Set<String> keys = parameters.keys();
        // A null key set leaves the new store empty.
        if (keys != null) {
            for (String key : keys) {
                // Only the entries listed by keys() are carried over, each through setObject. For
                // example, a source holding key_video_quality=3 and key_video_frame_rate=15 gives
                // a new store with exactly those two entries.
                this.mRawParams.setObject(key, parameters.getObject(key));
            }
        }
    }

    /**
     * Registers one key's name with the backing store and returns this, so further calls can be
     * chained.
     */
    public final NRtcParameters setRequestKey(Key key) {
        // The null check precedes key.name().
        Checker.checkNotNull(key);
        this.mRawParams.setRequestKey(key.name());
        return this;
    }

    /**
     * Registers a whole set of keys by name in one call; returns this for chaining.
     */
    public final NRtcParameters setRequestKeys(Set<Key> keys) {
        // Checks the set reference itself; a null element inside the set still fails at key.name()
        // below.
        Checker.checkNotNull(keys);
        // Sized to the incoming set to avoid rehashing while names are added.
        Set<String> requestKeys = new HashSet(keys.size());
        for (Key key : keys) {
            // Keys are reduced to names, so two distinct Key objects with the same name collapse
            // into one entry; for example, a static key and a specialized key both named
            // key_video_quality give a set of size 1.
            requestKeys.add(key.name());
        }
        // Hands the raw name strings to the backing store, not the Key objects.
        this.mRawParams.setRequestKeys(requestKeys);
        return this;
    }

    /**
     * 设置字符数据
     */
    public final void setString(Key key, String value) {
        set(key, value);
    }

    /**
     * 键值对类
     */
    public static class Key implements Serializable {
        /**
         * Builds a key from a bare name, for names that have no static constant; the value class
         * comes from RtcParameters, not from the caller.
         */
        public static Key createSpecializedKey(String name) {
            // A null type means RtcParameters has no class registered for this name.
            Class type = RtcParameters.getKeyType(name);
            if (type != null) {
                // The new key's writable and runtime flags are looked up by name in the Key
                // constructor, exactly as for the static constants.
                return new SpecializedKey(name, type);
            }
            // Unknown names are rejected here instead of producing a key with no type.
            throw new IllegalArgumentException("Key " + name + " unsupported！");
        }

        /**
         * Fixed serial id, so serialized keys stay compatible across builds.
         */
        private static final long serialVersionUID = -6134470425545069806L;
        /**
         * Holds the name and value class; equals and hashCode both delegate to it.
         */
        private final RtcKey mKey;
        /**
         * Set once in the constructor and never changed afterwards.
         */
        private final boolean mRuntime;
        private final boolean mWritable;

        /**
         * Package-private, so outside code gets keys only from the static constants or
         * createSpecializedKey.
         */
        Key(String name, Class type) {
            this.mKey = new RtcKey(name, type);
            // The flag comes from RtcParameters by name; the @Writable annotation on a constant
            // does not feed into this value.
            this.mWritable = RtcParameters.writeSupported(name);
            // Likewise, runtime support is taken from RtcParameters rather than from the @Runtime
            // annotation.
            this.mRuntime = RtcParameters.runtimeSupported(name);
        }

        /**
         * Equality rests only on RtcKey.equals, not on the subclass or the flags, so a
         * SpecializedKey can equal a static constant.
         */
        public final boolean equals(Object object) {
            boolean z = false;
            // instanceof also accepts SpecializedKey and returns false for null.
            if (object instanceof Key) {
                Key that = (Key) object;
                if (that.mKey.equals(this.mKey)) {
                    z = true;
                }
            }
            return z;
        }

        /**
         * Hashes the same RtcKey that equals compares, so keys that are equal share a hash and
         * work as HashSet or HashMap members.
         */
        public final int hashCode() {
            return this.mKey.hashCode();
        }

        /**
         * This string is the actual storage key used by every read and write in the enclosing
         * class.
         */
        public String name() {
            return this.mKey.getName();
        }

        /**
         * Flag fixed at construction from RtcParameters.runtimeSupported.
         */
        public boolean runtime() {
            return this.mRuntime;
        }

        /**
         * For example, a Boolean key would print its name, Type:class java.lang.Boolean, and its
         * two flags.
         */
        public String toString() {
            return String.format("Key(Name:%s, Type:%s, Writable:%s, Runtime:%s)", new Object[]{name(), type(), Boolean.valueOf(writable()), Boolean.valueOf(runtime())});
        }

        /**
         * Value class that createSpecializedKey obtains from RtcParameters; set does not enforce
         * it.
         */
        public final Class type() {
            return this.mKey.getType();
        }

        /**
         * Flag fixed at construction from RtcParameters.writeSupported.
         */
        public boolean writable() {
            return this.mWritable;
        }

        /**
         * Adds no behaviour of its own; it marks keys built by createSpecializedKey and has its
         * own serial id.
         */
        static class SpecializedKey extends Key {
            private static final long serialVersionUID = -45256262481811531L;

            SpecializedKey(String name, Class type) {
                // Passes through to Key, so name, type and flags are resolved the same way as for
                // the constants.
                super(name, type);
            }
        }
    }
}

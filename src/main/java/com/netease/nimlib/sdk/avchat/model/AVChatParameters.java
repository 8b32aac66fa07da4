package com.netease.nimlib.sdk.avchat.model;

import com.netease.nrtc.engine.rawapi.RtcKey;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.yunxin.base.annotation.IntDef;
import com.netease.yunxin.base.annotation.Runtime;
import com.netease.yunxin.base.annotation.StringDef;
import com.netease.yunxin.base.annotation.Writable;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 设置和获取参数, 参数的key, value和value type的合法性由SDK保证
 */
public class AVChatParameters {
	
	/**
	 * 调整外围传入的设备转角, 在某些情况外围各个设备实现有误, 需要做固定偏移进行校正
	 */
	@IntDef({0, 1, 2, 3})
	@Writable
	public static final Key KEY_DEVICE_DEFAULT_ROTATION = new Key("key_device_default_rotation", Integer.class);

	/**
	 * 固定设备偏移角度类型
	 */
	@IntDef({0, 1, 2, 3})
	@Writable
	public static final Key KEY_DEVICE_ROTATION_FIXED_OFFSET = new Key("key_device_rotation_fixed_offset", Integer.class);

	/**
	 * Accepts only the three listed mode strings; the same set is used for the decoder key below.
	 */
	@StringDef({"media_codec_auto", "media_codec_hardware", "media_codec_software"})
	@Runtime
	@Writable
	public static final Key KEY_VIDEO_ENCODER_MODE = new Key("key_video_encoder_mode", String.class);

	/**
	 * Same three mode strings as the encoder key, set independently of it.
	 */
	@StringDef({"media_codec_auto", "media_codec_hardware", "media_codec_software"})
	@Runtime
	@Writable
	public static final Key KEY_VIDEO_DECODER_MODE = new Key("key_video_decoder_mode", String.class);

	/**
	 * Not marked writable, so it is meant to be read back rather than set.
	 */
	@Runtime
	public static final Key KEY_VIDEO_SUPPORTED_HW_ENCODER = new Key("key_video_supported_hw_encoder", Boolean.class);

	/**
	 * Read-only like the encoder flag above; reports decoder support as a Boolean.
	 */
	@Runtime
	public static final Key KEY_VIDEO_SUPPORTED_HW_DECODER = new Key("key_video_supported_hw_decoder", Boolean.class);

	/**
	 * 是否启用audio 对于网络语音 当噪声抑制开启时 回声消除自动开启
	 */
	@StringDef({"audio_effect_mode_disable",
		"audio_effect_mode_platform_builtin_priority",
		"audio_effect_mode_sdk_builtin_priority"
	})
	@Writable
	public static final Key KEY_AUDIO_EFFECT_NOISE_SUPPRESSOR = new Key("key_audio_effect_noise_suppressor", String.class);

	/**
	 * 是否启用audio automatic gain control
	 */
	@StringDef({"audio_effect_mode_disable",
		"audio_effect_mode_platform_builtin_priority",
		"audio_effect_mode_sdk_builtin_priority"
	})
	@Writable
	public static final Key KEY_AUDIO_EFFECT_AUTOMATIC_GAIN_CONTROL = new Key("key_audio_effect_automatic_gain_control", String.class);

	/**
	 * 是否启用audio echo canceler
	 */
	@StringDef({"audio_effect_mode_disable",
		"audio_effect_mode_platform_builtin_priority",
		"audio_effect_mode_sdk_builtin_priority"
	})
	@Writable
	public static final Key KEY_AUDIO_EFFECT_ACOUSTIC_ECHO_CANCELER = new Key("key_audio_effect_acoustic_echo_canceler", String.class);

	/**
	 * 开启或关闭audio接近传感器
	 */
	@Writable
	public static final Key KEY_AUDIO_CALL_PROXIMITY = new Key("key_audio_call_proximity", Boolean.class);

	/**
	 * 视频编码码流设置
	 */
	@IntDef({
		// The listed values are not in numeric order; each is accepted as written and nothing here
		// ranks them.
		1,
		2,
		3,
		4,
		6,
		5,
		0,
	})
	@Runtime
	@Writable
	public static final Key KEY_VIDEO_QUALITY = new Key("key_video_quality", Integer.class);

	/**
	 * 设置预览画面码流大小
	 */
	@IntDef({
		// Same set of seven values as the encoding quality key, but stored under its own name.
		1,
		2,
		3,
		4,
		6,
		5,
		0
	})
	@Runtime
	@Writable
	public static final Key KEY_VIDEO_PREVIEW_QUALITY = new Key("key_video_preview_quality", Integer.class);

	/**
	 * 旋转远端画面 如旋转 90 或270度
	 */
	@Runtime
	@Writable
	public static final Key KEY_VIDEO_ROTATE_IN_RENDING = new Key("key_video_rotate_in_rending", Boolean.class);

	/**
	 * 设置音视频会话角色(自动切换)
	 */
	@IntDef({
		// Only 0 and 1 are accepted for the role.
		1,
		0
	})
	@Runtime
	@Writable
	public static final Key KEY_SESSION_MULTI_MODE_USER_ROLE = new Key("key_session_multi_mode_user_role", Integer.class);

	/**
	 * 设置是否上传视频帧率
	 */
	@Runtime
	@Writable
	public static final Key KEY_VIDEO_FPS_REPORTED = new Key("key_video_fps_reported", Boolean.class);

	/**
	 * 设置最大传输码率 如果画质不好可以适当提高码流大小
	 */
	@Runtime
	@Writable
	public static final Key KEY_VIDEO_MAX_BITRATE = new Key("key_video_max_bitrate", Integer.class);

	/**
	 * 设置视频采集帧率
	 */
	@IntDef({
		// Frame rate must be one of these five values, in steps of 5 from 5 to 25.
		5, 10, 15, 20, 25
	})
	@Runtime
	@Writable
	public static final Key KEY_VIDEO_FRAME_RATE = new Key("key_video_frame_rate", Integer.class);

	/**
	 * 设置视频帧过滤(此接口必须在外围做很多有关视频处理中才使用)
	 */
	@Runtime
	@Writable
	public static final Key KEY_VIDEO_FRAME_FILTER = new Key("key_video_frame_filter", Boolean.class);

	/**
	 * 设置视频帧过滤(此接口必须在外围做很多有关视频处理中才使用)
	 * 新视频接口
	 */
	@Runtime
	@Writable
	public static final Key KEY_VIDEO_FRAME_FILTER_NEW = new Key("key_video_frame_filter_new", Boolean.class);
	/**
	 * 设置视频帧过滤格式
	 */
	@IntDef({13, 1})
	@Runtime
	@Writable
	public static final Key KEY_VIDEO_FRAME_FILTER_FORMAT = new Key("key_video_frame_filter_format", Integer.class);


	/**
	 * 设置音频帧过滤(此接口必须在外围做很多有关音频处理中才使用)
	 */
	@Runtime
	@Writable
	public static final Key KEY_AUDIO_FRAME_FILTER = new Key("key_audio_frame_filter", Boolean.class);

	/**
	 * 推流地址
	 *
	 * @deprecated 这版SDK已经不支持自主推流外部直播
	 */
	@Runtime
	@Writable
	@Deprecated
	public static final Key KEY_SESSION_LIVE_URL = new Key("key_session_live_url", String.class);

	/**
	 * 当插在电脑音频设备上的外接麦克风在windows上已经默认禁用 那么音频数据是通过扬声器播放的 设置此项会引起回声 这里提供解决方案。
	 */
	@Runtime
	@Writable
	public static final Key KEY_AUDIO_REPORT_SPEAKER = new Key("key_audio_report_speaker", Boolean.class);

	/**
	 * 音频采集 使用高保真(针对Android平台，且在不使用硬件回声消除的情况下有效)
	 */
	@Writable
	public static final Key KEY_AUDIO_HIGH_QUALITY = new Key("key_audio_high_quality", Boolean.class);

	/**
	 * 设置采集旋转的角度
	 */
	@IntDef({
		// Accepts four values, 0 through 3, listed out of order.
		0,
		2,
		3,
		1
	})
	@Runtime
	@Writable
	public static final Key KEY_VIDEO_CAPTURE_ORIENTATION = new Key("key_video_capture_orientation", Integer.class);

	/**
	 * 设置视频固定裁剪比例
	 */
	@IntDef({
		// Allowed values are 0, 1, 2 and 4; 3 is not in the set.
		0,
		4,
		2,
		1
	})
	@Runtime
	@Writable
	public static final Key KEY_VIDEO_FIXED_CROP_RATIO = new Key("key_video_fixed_crop_ratio", Integer.class);

	/**
	 * 本地视频渲染的镜像模式开关 pc与ios生效
	 */
	@Runtime
	@Writable
	public static final Key KEY_VIDEO_LOCAL_PREVIEW_MIRROR = new Key("key_video_local_preview_mirror", Boolean.class);

	/**
	 * 远端视频渲染的镜像模式开关 pc与ios生效
	 */
	@Runtime
	@Writable
	public static final Key KEY_VIDEO_TRANSPORT_MIRROR = new Key("key_video_transport_mirror", Boolean.class);


	/**
	 * 是否开启音频服务器录制
	 */
	@Writable
	public static final Key KEY_SERVER_AUDIO_RECORD = new Key("key_server_audio_record", Boolean.class);

	/**
	 * 是否开启视频服务器录制
	 */
	@Writable
	public static final Key KEY_SERVER_VIDEO_RECORD = new Key("key_server_video_record", Boolean.class);

	/**
	 * 设置服务器录制模式
	 */
	@IntDef({
		// Record mode must be 0, 1 or 2.
		0,
		1,
		2
	})
	@Runtime
	@Writable
	public static final Key KEY_SERVER_RECORD_MODE = new Key("key_server_record_mode", Integer.class);

	/**
	 * 开启或关闭扬声器录制
	 */
	@Writable
	public static final Key KEY_SERVER_RECORD_SPEAKER = new Key("key_server_record_speaker", Boolean.class);

	/**
	 * 开启混合主播录制
	 *
	 * @deprecated 已废弃 参见 @{@link #KEY_SESSION_LIVE_MODE}
	 */
	@Deprecated
	@Writable
	public static final Key KEY_SERVER_LIVE_RECORD = new Key("key_server_live_record", Boolean.class);

	/**
	 * 设置混合主播录制的配置信息
	 *
	 * @see #KEY_SERVER_LIVE_RECORD
	 *
	 * @deprecated 已废弃 参见 @{@link #KEY_SESSION_LIVE_MODE}
	 */
	@Deprecated
	@Writable
	public static final Key KEY_SESSION_LIVE_COMPOSITING_LAYOUT = new Key("key_session_live_compositing_layout",
		AVChatLiveCompositingLayout.class);

	/**
	 * 开启混合主播录制
	 */
	@Writable
	public static final Key KEY_SESSION_LIVE_MODE = new Key("key_session_live_mode", Boolean.class);

	/**
	 * 服务器配置开关（此api不需要自行调用） 如果这版接入compatix 那么调用此api配置用的key和地址，用于开始webRtc的请求
	 */
	@Writable
	public static final Key KEY_COMPATIBILITY_CONFIG_SERVER = new Key("key_compatibility_config_server", String.class);

	/**
	 * 本地兼容分辨率设置(此接口需要在接入的时候做测试 才能使用) 也就是 从compatix 兼容性后台配置文件中 取得 当初对应的key
	 */
	@Writable
	public static final Key KEY_COMPATIBILITY_CONFIG_LOCAL = new Key("key_compatibility_config_local", String.class);

	/**
	 * MacOS平台 开启外部麦克风接管功能
	 *
	 * @deprecated 这版SDK已经不支持外部麦克风采集接管
	 */
	@Writable
	@Deprecated
	public static final Key KEY_AUDIO_EXTERNAL_CAPTURE = new Key("key_audio_external_capture", Boolean.class);

	/**
	 * This and the next key carry no value annotation, so nothing here limits their values.
	 */
	@Writable
	public static final Key KEY_AUDIO_PROCESS_DUMP_FLAG_DEBUG = new Key("key_audio_process_dump_flag_debug", Integer.class);
	/**
	 * Marked as runtime, unlike the audio dump flag above.
	 */
	@Runtime
	@Writable
	public static final Key KEY_PROFILE_TRACE_FLAG_DEBUG = new Key("key_profile_trace_flag_debug", Boolean.class);

	/**
	 * 设置默认播放采样率
	 */
	@IntDef({8000, 16000, 32000, 48000})
	@Writable
	public static final Key KEY_AUDIO_PLAYBACK_DEFAULT_SAMPLE_RATE = new Key("key_audio_playback_default_sample_rate", Integer.class);

	/**
	 * All reads and writes go through this store by key name; it is replaced, not cleared, by
	 * setRawParameters.
	 */
	private RtcParameters mRawParams = new RtcParameters();

	/**
	 * Throws on null with no message; used to fail early before a key name is looked up.
	 */
	private static Object checkNotNull(Object obj) {
		if (obj == null) {
			throw new NullPointerException();
		}
		return obj;
	}

	/**
	 * 清除所有参数
	 */
	public void clear() {
		// Delegates fully to the store, so whatever the store keeps across clear is kept here too.
		mRawParams.clear();
	}

	/**
	 * 判断是否包含指定Key的参数
	 * @param key Key
	 * @return 是否包含
	 * @throws NullPointerException Key是null
	 */
	public final boolean containsKey(Key key) {
		// A null key fails here rather than inside the store.
		checkNotNull(key);
		// Lookup is by name only, so two keys with the same name match the same entry.
		return mRawParams.containsKey(key.name());
	}

	/**
	 * 获取参数Key
	 */
	public static class Key implements Serializable {

		/**
		 * Name and value type live here; equality and hashing use only this field.
		 */
		private final RtcKey mKey;
		/**
		 * Writable and runtime are looked up once, at construction, from the name alone and never
		 * change afterwards.
		 */
		private final boolean mWritable;
		private final boolean mRuntime;

		/**
		 * Package-private, so outside code gets keys from the constants or createSpecializedKey.
		 */
		Key(String name, Class type) {
			mKey = new RtcKey(name, type);
			mWritable = RtcParameters.writeSupported(name);
			mRuntime = RtcParameters.runtimeSupported(name);
		}

		/**
		 * 创建一个运行时的指定参数的Key, sdk会根据name自动获得类型
		 * @param name Key name
		 * @return returns Key objects that are not required to be parameter checked
		 * @throws IllegalArgumentException name不支持
		 */
		public static Key createSpecializedKey(String name) {
			// The type comes from the name; a null result means the name is not a known key.
			Class keyType = RtcParameters.getKeyType(name);
			if (keyType == null) {
				// Unknown names fail here, so no key is ever made with a null type.
				throw new IllegalArgumentException("Key " + name + " unsupported！");
			}
			// Wraps the looked-up type in the subclass; behaviour is the same as a plain Key.
			return new SpecializedKey(name, keyType);
		}

		/**
		 * Keys compare equal when their inner key is equal, even if one is a SpecializedKey.
		 */
		@Override
		public final boolean equals(Object other) {
			return other instanceof Key &&
				((Key)other).mKey.equals(mKey);
		}

		/**
		 * Hash agrees with equals by using the same inner key.
		 */
		@Override
		public final int hashCode() {
			return mKey.hashCode();
		}

		/**
		 * 获取参数Key的字符串标识符
		 * @return key名称
		 */
		public String name() {
			return mKey.getName();
		}

		/**
		 * 该key是不是在运行时有效,这里表明的是当SDK在运行时该key是否对调用时的时机有要求 如果是false则可以直接用
		 * @return 是否运行时有效
		 */
		public boolean runtime() {
			// Fixed at construction, so later changes to what the store supports are not
			// reflected.
			return mRuntime;
		}

		@Override
		public String toString() {
			// Output looks like "Key(Name:key_video_frame_rate, Type:class java.lang.Integer,
			// Writable:true, Runtime:true)".
			return String.format("Key(Name:%s, Type:%s, Writable:%s, Runtime:%s)", name(), type(), writable(), runtime());
		}

		/**
		 * 获取参数Key的值类型
		 * @return 值的类型
		 */
		public final Class type() {
			return mKey.getType();
		}

		/**
		 * 判断参数是否可以配置
		 * @return True表示能配置，否则不能配置
		 * @see AVChatParameters#set
		 */
		public boolean writable() {
			// Taken from the store at construction, not from the @Writable annotation on a
			// constant.
			return mWritable;
		}

		/**
		 * Adds no state or behaviour; it only marks keys made by createSpecializedKey.
		 */
		static class SpecializedKey extends Key {
			SpecializedKey(String name, Class type) {
				super(name, type);
			}
		}
	}

	/**
	 * 获取参数
	 * @param key Key
	 * @return 参数Value
	 * @throws NullPointerException Key是null
	 * @throws IllegalArgumentException Key不支持或者Value不可读
	 * @throws ClassCastException 返回值类型和Key不一致
	 */
	public final Object get(Key key) {
		// A null key fails here; other failures come from the store.
		checkNotNull(key);
		// Returns whatever the store holds under the name; the typed getters cast this result.
		return mRawParams.getObject(key.name());
	}

	/**
	 * 获取参数
	 * @param key Key
	 * @return 参数Value
	 * @throws NullPointerException Key是null
	 * @throws IllegalArgumentException Key不支持或者Value不可读
	 * @throws ClassCastException 返回值类型和Key不一致
	 */
	public final boolean getBoolean(Key key) {
		// Auto-unboxing throws NullPointerException if no value is stored, and ClassCastException
		// if the value is not a Boolean.
		return (Boolean) get(key);
	}

	/**
	 * 获取参数
	 * @param key Key
	 * @return 参数Value
	 * @throws NullPointerException Key是null
	 * @throws IllegalArgumentException Key不支持或者Value不可读
	 * @throws ClassCastException 返回值类型和Key不一致
	 */
	public final float getFloat(Key key) {
		// Throws NullPointerException when no value is stored, since a missing Float cannot be
		// unboxed.
		return (Float) get(key);
	}

	/**
	 * 获取参数
	 * @param key Key
	 * @return 参数Value
	 * @throws NullPointerException Key是null
	 * @throws IllegalArgumentException Key不支持或者Value不可读
	 * @throws ClassCastException 返回值类型和Key不一致
	 */
	public final int getInteger(Key key) {
		// A missing value unboxes to NullPointerException; a value of another type gives
		// ClassCastException.
		return (Integer) get(key);
	}

	/**
	 * 获取当前的全部参数
	 * @return 参数集
	 */
	public RtcParameters getRawParameters() {
		// Returns the live store, so changes made through it show up here too.
		return mRawParams;
	}

	/**
	 * 获取参数
	 * @param key Key
	 * @return 参数Value
	 * @throws NullPointerException Key是null
	 * @throws IllegalArgumentException Key不支持或者Value不可读
	 * @throws ClassCastException 返回值类型和Key不一致
	 */
	public final String getString(Key key) {
		// A plain cast, so a missing value comes back as null instead of throwing.
		return (String) get(key);
	}

	/**
	 * 移除一个key/value, 除非该key/value通过{@link AVChatParameters#setRequestKeys(Set)}和{@link AVChatParameters#setRequestKey(Key)}设置了
	 *
	 * @param key key
	 * @throws NullPointerException key为null
	 */
	public final void removeParameters(Key key) {
		// A null key fails here, before the name is read.
		checkNotNull(key);
		// Removal is by name, delegated to the store.
		mRawParams.removeParameters(key.name());
	}

	/**
	 * 设置参数
	 * @param key Key
	 * @param value 需要设置的参数值
	 * @throws NullPointerException Key是null
	 * @throws IllegalArgumentException Key不支持或者Value不可写
	 * @throws ClassCastException 参数类型和Key不一致
	 */
	public final void set(Key key, Object value) {
		// Only the key is checked here; checks on the value are left to the store.
		checkNotNull(key);
		// The typed setters box their primitive and end up here.
		mRawParams.setObject(key.name(), value);
	}

	/**
	 * 设置参数
	 * @param key Key
	 * @param value 需要设置的参数值
	 * @throws NullPointerException Key是null
	 * @throws IllegalArgumentException Key不支持或者Value不可写
	 * @throws ClassCastException 参数类型和Key不一致
	 */
	public final void setBoolean(Key key, boolean value) {
		set(key, value);
	}

	/**
	 * 设置参数
	 * @param key Key
	 * @param value 需要设置的参数值
	 * @throws NullPointerException Key是null
	 * @throws IllegalArgumentException Key不支持或者Value不可写
	 * @throws ClassCastException 参数类型和Key不一致
	 */
	public final void setFloat(Key key, float value) {
		set(key, value);
	}

	/**
	 * 设置参数
	 * @param key Key
	 * @param value 需要设置的参数值
	 * @throws NullPointerException Key是null
	 * @throws IllegalArgumentException Key不支持或者Value不可写
	 * @throws ClassCastException 参数类型和Key不一致
	 */
	public final void setInteger(Key key, int value) {
		set(key, value);
	}

	/**
	 * 设置需要生效的参数集
	 * @param params 参数集
	 */
	public void setRawParameters(RtcParameters params) {
		// A fresh store is made before copying, so entries from the old one are dropped, not
		// merged.
		mRawParams = new RtcParameters();
		// A null key set leaves the new store empty.
		Set keys = params.keys();
		if (keys != null) {
			// Values are copied one by one with setObject, so each one is checked again on the way
			// in.
			for (String key : (Set<String>)keys) {
				// Request keys of the source store are not copied, only its values.
				mRawParams.setObject(key, params.getObject(key));
			}
		}
	}

	/**
	 * Indicates that parameters with the corresponding Key will be returned, and when {@link AVChatParameters#setRequestKeys(Set)} is set, the previously set value will be reset
	 * @param key key
	 */
	public final AVChatParameters setRequestKey(Key key) {
		// A null key fails here and nothing is requested.
		checkNotNull(key);
		mRawParams.setRequestKey(key.name());
		// Returns this so calls can be chained.
		return this;
	}

	/**
	 * 指定哪些参数会有返回值, 该函数调用后，之前由{@link AVChatParameters#setRequestKeys(Set)}或者{@link AVChatParameters#setRequestKey(Key)}带进来的参数会被清空
	 * @param keys 参数
	 */
	public final AVChatParameters setRequestKeys(Set keys) {
		// A null set fails here; an empty set still goes to the store as an empty name set.
		checkNotNull(keys);
		// The set is sized to the input; keys sharing a name collapse into one entry.
		Set<String> names = new HashSet<>(keys.size());
		// Any element that is not a Key throws ClassCastException during this loop.
		for (Key key : (Set<Key>)keys) {
			names.add(key.name());
		}
		// The store gets names only, not Key objects.
		mRawParams.setRequestKeys(names);
		// Returns this so calls can be chained.
		return this;
	}

	/**
	 * 设置参数
	 * @param key Key
	 * @param value 需要设置的参数值
	 * @throws NullPointerException Key是null
	 * @throws IllegalArgumentException Key不支持或者Value不可写
	 * @throws ClassCastException 参数类型和Key不一致
	 */
	public final void setString(Key key, String value) {
		set(key, value);
	}
}

/*
 * Declares each configuration key the compatibility sources may carry, tagged with a CompatField
 * giving its value type, any allowed values and, for one key, a fallback type. When the class
 * loads, a static block reflects over its own fields and maps each annotated key string to its
 * annotation. valueProvider and resolve use that map to convert a raw parsed value through
 * CompatConverter, and give null for any key not declared here, which is what CompatManager's
 * loader receives for unknown keys. ConfigKey is the immutable key type, with a flag marking keys
 * that hold collections.
 */
package com.netease.nrtc.compat;

import com.netease.nrtc.compat2.CompatConverter;
import com.netease.nrtc.compat2.CompatConverter.CompatField;
import com.netease.nrtc.compat2.CompatConverter.ValueType;
import com.netease.nrtc.config.ConfigParser;

import java.lang.reflect.Field;
import java.util.HashMap;

public abstract class ConfigKeys {
    /**
     * An allowed list names the only values listed for the key, here three codec names; what a
     * value outside the list turns into is left to CompatConverter.
     */
    @CompatField(allowed = {"g711", "ilbc", "opus"})
    public static final ConfigKey AUDIO_CODEC = new ConfigKey("audio.codec");
    @CompatField(allowed = {"hw_h264", "i420", "openh264"})
    public static final ConfigKey VIDEO_ENCODER = new ConfigKey("video.encoder");
    @CompatField(allowed = {"ffmpeg", "hw_h264", "i420", "openh264"})
    public static final ConfigKey VIDEO_DECODER = new ConfigKey("video.decoder");
    /**
     * No type or allowed list is given for the TURN and proxy server keys, so the annotation's own
     * defaults apply to them.
     */
    @CompatField
    public static final ConfigKey NET_TURN = new ConfigKey("net.server.turn");
    @CompatField
    public static final ConfigKey NET_PROXY = new ConfigKey("net.server.proxy");
    @CompatField
    public static final ConfigKey H264_HW_ENCODER_NAME = new ConfigKey("video.h264.hw_encoder.name");
    /**
     * INT-typed keys such as this one are the ones meant to be read through CompatManager.getInt.
     */
    @CompatField(type = ValueType.INT)
    public static final ConfigKey H264_HW_ENCODER_YUV_COLOR = new ConfigKey("video.h264.hw_encoder.yuv.color");
    @CompatField(type = ValueType.INT)
    public static final ConfigKey H264_HW_ENCODER_SURFACE_COLOR = new ConfigKey("video.h264.hw_encoder.surface.color");
    /**
     * JSON-typed keys carry structured encoder parameters rather than a single scalar.
     */
    @CompatField(type = ValueType.JSON)
    public static final ConfigKey H264_HW_ENCODER_PARAMS = new ConfigKey("video.h264.hw_encoder.params");
    @CompatField
    public static final ConfigKey H265_HW_ENCODER_NAME = new ConfigKey("video.h265.hw_encoder.name");
    @CompatField(type = ValueType.INT)
    public static final ConfigKey H265_HW_ENCODER_COLOR = new ConfigKey("video.h265.hw_encoder.color");
    @CompatField(type = ValueType.JSON)
    public static final ConfigKey H265_HW_ENCODER_PARAMS = new ConfigKey("video.h265.hw_encoder.params");
    @CompatField
    public static final ConfigKey H264_HW_DECODER_NAME = new ConfigKey("video.h264.hw_decoder.name");
    @CompatField(type = ValueType.INT)
    public static final ConfigKey H264_HW_DECODER_COLOR = new ConfigKey("video.h264.hw_decoder.color");
    @CompatField(type = ValueType.INT)
    public static final ConfigKey H264_HW_DECODER_FLAG = new ConfigKey("video.h264.hw_decoder.flag");
    @CompatField
    public static final ConfigKey H265_HW_DECODER_NAME = new ConfigKey("video.h265.hw_decoder.name");
    @CompatField(type = ValueType.INT)
    public static final ConfigKey H265_HW_DECODER_COLOR = new ConfigKey("video.h265.hw_decoder.color");
    /**
     * BOOL-typed keys, including the blacklist flags below, are read through
     * CompatManager.getBoolean.
     */
    @CompatField(type = ValueType.BOOL)
    public static final ConfigKey HW_DECODER_TEXTURE = new ConfigKey("video.hw_decoder.texture");
    @CompatField(type = ValueType.STRING)
    public static final ConfigKey ENCODER_POLICY = new ConfigKey("video.encoder.policy");
    @CompatField(type = ValueType.STRING)
    public static final ConfigKey DECODER_POLICY = new ConfigKey("video.decoder.policy");
    @CompatField(type = ValueType.INT)
    public static final ConfigKey ENCODER_OVERUSE = new ConfigKey("video.encoder.overuse");
    @CompatField(type = ValueType.BOOL)
    public static final ConfigKey LOW_LATENCY_BLACKLIST = new ConfigKey("audio.low_latency.blacklist");
    /**
     * The only key here with a fallback type: typed MA with STRING named as its fallback, combined
     * as CompatConverter decides.
     */
    @CompatField(type = ValueType.MA, fallback = ValueType.STRING)
    public static final ConfigKey DECODER_MIME_BLACKLIST = new ConfigKey("audio.decoder.mime.blacklist");
    @CompatField(type = ValueType.BOOL)
    public static final ConfigKey HW_AGC_BLACKLIST = new ConfigKey("audio.hw_agc.blacklist");
    @CompatField(type = ValueType.BOOL)
    public static final ConfigKey HW_AEC_BLACKLIST = new ConfigKey("audio.hw_aec.blacklist");
    @CompatField(type = ValueType.BOOL)
    public static final ConfigKey HW_NS_BLACKLIST = new ConfigKey("audio.hw_ns.blacklist");
    @CompatField(type = ValueType.BOOL)
    public static final ConfigKey OPENSLES_BLACKLIST = new ConfigKey("audio.opensles.blacklist");
    @CompatField(type = ValueType.BOOL)
    public static final ConfigKey HW_ENCODER_H264_BLACKLIST = new ConfigKey("video.hw_encoder.h264.blacklist");
    @CompatField(type = ValueType.INT)
    public static final ConfigKey HW_ENCODER_ALIGNMENT_BLACKLIST = new ConfigKey("video.hw_encoder.alignment.blacklist");
    @CompatField(type = ValueType.BOOL)
    public static final ConfigKey CAMERA2_TEXTURE_BLACKLIST = new ConfigKey("video.camera2.texture.blacklist");
    @CompatField(type = ValueType.BOOL)
    public static final ConfigKey NO_CAMERA2_BLACKLIST = new ConfigKey("video.no_camera2.blacklist");
    @CompatField(type = ValueType.BOOL)
    public static final ConfigKey HW_DECODER_H264_BLACKLIST = new ConfigKey("video.hw_decoder.h264.blacklist");
    /**
     * Allowed values are written as strings even for INT keys; this list covers the text forms 0
     * through 9.
     */
    @CompatField(type = ValueType.INT, allowed = {"0", "1", "3", "2", "4", "5", "6", "7", "8", "9"})
    public static final ConfigKey RECORDER_SOURCE = new ConfigKey("audio.recorder.source");
    @CompatField(type = ValueType.INT, allowed = {"0", "1", "2", "3", "4", "5"})
    public static final ConfigKey PLAYOUT_STREAM_TYPE = new ConfigKey("audio.playout.streamtype");
    /**
     * Audio mode allows the values -2 to 3, written as strings.
     */
    @CompatField(type = ValueType.INT, allowed = {"-2", "-1", "0", "1", "2", "3"})
    public static final ConfigKey AUDIO_MODE = new ConfigKey("audio.mode");
    /**
     * Both collection keys are built with collection set to true, so CompatManager's scalar
     * getters, getRaw and isEnabled give the default, null or false for them; applyReleaseConfig
     * loads one of them by audio type and getList reads them.
     */
    @CompatField(type = ValueType.COLLECTION)
    public static final ConfigKey MUSIC_PROFILE = new ConfigKey("audio.profile.music", true);
    @CompatField(type = ValueType.COLLECTION)
    public static final ConfigKey VOIP_PROFILE = new ConfigKey("audio.profile.voip", true);
    @CompatField(type = ValueType.INT)
    public static final ConfigKey NS_LEVEL = new ConfigKey("audio.ns.level");
    @CompatField(type = ValueType.INT)
    public static final ConfigKey AEC_TYPE = new ConfigKey("audio.aec.type");
    @CompatField(type = ValueType.INT)
    public static final ConfigKey AEC_DELAY = new ConfigKey("audio.aec.delay");
    @CompatField(type = ValueType.INT)
    public static final ConfigKey AGC_TYPE = new ConfigKey("audio.agc.type");
    @CompatField(type = ValueType.INT)
    public static final ConfigKey NS_TYPE = new ConfigKey("audio.ns.type");
    @CompatField(type = ValueType.INT)
    public static final ConfigKey AEC_SUPPRESSION = new ConfigKey("audio.aec.suppression");
    /**
     * FLOAT-typed keys are read through CompatManager.getFloat.
     */
    @CompatField(type = ValueType.FLOAT)
    public static final ConfigKey AEC_NONLINEAR = new ConfigKey("audio.aec.nonlinear");
    @CompatField(type = ValueType.FLOAT)
    public static final ConfigKey APM_FIXGAIN1 = new ConfigKey("audio.apm.fixgain1");
    @CompatField(type = ValueType.FLOAT)
    public static final ConfigKey APM_FIXGAIN2 = new ConfigKey("audio.apm.fixgain2");
    @CompatField(type = ValueType.INT)
    public static final ConfigKey JITTER_TYPE = new ConfigKey("audio.jitter.type");
    @CompatField(type = ValueType.INT)
    public static final ConfigKey VIDEO_TURN_OFF = new ConfigKey("video.turn.off");
    @CompatField(type = ValueType.INT)
    public static final ConfigKey MIN_KEEP_MODE = new ConfigKey("audio.min.keep.mode");
    @CompatField(type = ValueType.INT)
    public static final ConfigKey VIDEO_INIT_BITRATE = new ConfigKey("video.init.bitrate");
    @CompatField(type = ValueType.INT)
    public static final ConfigKey MUSIC_QOS = new ConfigKey("audio.music.qos");
    @CompatField(type = ValueType.BOOL)
    public static final ConfigKey HD_AUDIO_60MS = new ConfigKey("live.hd.audio.60ms");
    @CompatField(type = ValueType.INT)
    public static final ConfigKey AEC_FILTERLEN = new ConfigKey("audio.aec.filterlen");
    @CompatField(type = ValueType.INT)
    public static final ConfigKey AEC_MODE = new ConfigKey("audio.aec.mode");
    @CompatField(type = ValueType.INT)
    public static final ConfigKey ARQ_MODE = new ConfigKey("arq.mode");
    @CompatField(type = ValueType.INT)
    public static final ConfigKey BWE_MODE = new ConfigKey("bwe.mode");
    @CompatField(type = ValueType.INT)
    public static final ConfigKey STATISTIC_20_STUCK_THD = new ConfigKey("audio.statistic.20stuckthd");
    @CompatField(type = ValueType.INT)
    public static final ConfigKey STATISTIC_60_STUCK_THD = new ConfigKey("audio.statistic.60stuckthd");
    @CompatField(type = ValueType.INT)
    public static final ConfigKey VIDEO_STATISTIC_STUCK_THD = new ConfigKey("video.statistic.stuckthd");
    @CompatField(type = ValueType.INT)
    public static final ConfigKey AVSYNC_MODE = new ConfigKey("video.avsync.mode");
    @CompatField(type = ValueType.BOOL)
    public static final ConfigKey CRASH_CATCH_ENABLE = new ConfigKey("crash.catch.enable.v2");
    /**
     * Capture channel allows only 1 or 2.
     */
    @CompatField(type = ValueType.INT, allowed = {"1", "2"})
    public static final ConfigKey CAPTURE_CHANNEL = new ConfigKey("audio.capture.channel");
    @CompatField(type = ValueType.INT, allowed = {"0", "1", "2", "3"})
    public static final ConfigKey APM_CHANNEL2ONE_MODE = new ConfigKey("audio.apm.channel2onemode");
    @CompatField(type = ValueType.INT)
    public static final ConfigKey AGC_FAR_TYPE = new ConfigKey("audio.agc_far.type");
    @CompatField(type = ValueType.INT, allowed = {"0", "1", "2", "3"})
    public static final ConfigKey AGC_NEAR_MODE = new ConfigKey("audio.agc_near.mode");
    @CompatField(type = ValueType.INT)
    public static final ConfigKey AGC_NEAR_NOISE_GATE = new ConfigKey("audio.agc_near.noise_gate");
    @CompatField(type = ValueType.INT, allowed = {"0", "1", "2", "3"})
    public static final ConfigKey AGC_FAR_MODE = new ConfigKey("audio.agc_far.mode");
    @CompatField(type = ValueType.INT)
    public static final ConfigKey AGC_FAR_NOISE_GATE = new ConfigKey("audio.agc_far.noise_gate");
    /**
     * Refers to annotatedKeys only when verify runs, not at creation, so declaring it before the
     * map is fine. Keys without an annotation convert to null.
     */
    public static final ConfigParser.ValueVerifier valueProvider = new ConfigParser.ValueVerifier() {
        // A key missing from annotatedKeys returns null without calling the converter; a known key
        // goes through CompatConverter.convert with its own annotation, so "audio.codec" is
        // checked against the annotation allowing g711, ilbc and opus.
        @Override
        public final Object verify(String key, Object value) {
            return annotatedKeys.containsKey(key) ? CompatConverter.convert(value,
                    (CompatField) annotatedKeys.get(key)) : null;
        }
    };
    /**
     * Maps each key string to its CompatField annotation; filled only by the static block below
     * and read by verify.
     */
    static final HashMap annotatedKeys = new HashMap();

    static {
        // Static initializers run in textual order, so every ConfigKey constant and this map
        // already exist when this loop reads them.
        Field[] fields = ConfigKeys.class.getDeclaredFields();
        int len = fields.length;
        for (int i = 0; i < len; i++) {
            Field field = fields[i];
            // The type check skips valueProvider and annotatedKeys, which getDeclaredFields also
            // returns.
            if (field.getType() == ConfigKey.class) {
                // getAnnotation sees only annotations retained at runtime; a ConfigKey field
                // without one is left out of the map and so verifies to null.
                CompatField annotation = field.getAnnotation(CompatField.class);
                if (annotation != null) {
                    try {
                        // Lets the read succeed even for a non-public ConfigKey field.
                        field.setAccessible(true);
                        // Static fields are read with a null receiver.
                        ConfigKey key = (ConfigKey) field.get(null);
                        // If two constants shared one key string, the later put would win, and
                        // getDeclaredFields guarantees no order.
                        annotatedKeys.put(key.key, annotation);
                    } catch (Exception e) {
                        // A failed read only prints the trace, and that key stays out of the map.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Public entry to the same check for callers holding a key string and a raw value; undeclared
     * keys give null.
     */
    public static Object resolve(String key, Object value) {
        return valueProvider.verify(key, value);
    }

    /**
     * Pairs a non-empty key string with a flag telling whether the key holds a collection of
     * entries.
     */
    public static class ConfigKey {
        public final String key;
        public final boolean collection;

        public ConfigKey(String key) {
            // The single-argument form makes a non-collection key.
            this(key, false);
        }

        public ConfigKey(String key, boolean collection) {
            // Rejecting null and empty names here means every ConfigKey's key is non-null and
            // non-empty afterwards.
            if (key == null || key.length() == 0) {
                throw new IllegalArgumentException("Invalid key");
            }
            this.key = key;
            this.collection = collection;
        }

        /**
         * Equality compares only the key strings, so two keys with the same name but different
         * collection flags are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof ConfigKey) {
                return this.key.equals(((ConfigKey) o).key);
            }
            return false;
        }

        @Override
        public String toString() {
            // Returns the raw key string, for example "audio.codec" for AUDIO_CODEC.
            return this.key;
        }
    }
}

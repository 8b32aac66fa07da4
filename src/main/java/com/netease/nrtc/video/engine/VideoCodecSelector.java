/*
 * Chooses the video encoder and decoder codec id for a frame size, and derives level codes from
 * device memory tier and network type. A codec request passes through a config-supplied codec
 * name, then the hardware H.264 enabled state, then a per-resolution policy table parsed from
 * config or a built-in default, and ends as a CodecSpec. The force-hardware flags are created only
 * by init, which also enables both hardware helpers and loads both policy tables, so init must run
 * before any codec selection or force getter or setter. The level helpers share one mapping,
 * resolveLevel, from level numbers to codes.
 */
package com.netease.nrtc.video.engine;

import android.content.Context;
import android.text.TextUtils;

import com.netease.nrtc.compat.CompatManager;
import com.netease.nrtc.compat.ConfigKeys;
import com.netease.nrtc.utility.MemoryLevelUtil;
import com.netease.nrtc.utility.network.NetworkInfo2;
import com.netease.nrtc.video.channel.SenderManager.VideoEncodeType;
import com.netease.nrtc.video.codec.VideoCodecNames;
import com.netease.nrtc.video.codec.VideoHardwareDecoderHelper;
import com.netease.nrtc.video.codec.VideoHardwareEncoderHelper;
import com.netease.yunxin.base.utils.Checker;
import com.netease.yunxin.base.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 动态选择编碼器相关的类 根据机型能力动态调整编码设置
 */
public class VideoCodecSelector {
    /**
     * Both choosers are built at class load, each with an empty policy map until loadPolicies
     * fills it.
     */
    private static DecoderChooser decoderChooser = new DecoderChooser();
    /**
     * Null until init assigns them; selection and the force getters and setters dereference them.
     */
    private static AtomicBoolean forceHardwareEncoder;
    private static AtomicBoolean forceHardwareDecoder;
    private static EncoderChooser encoderChooser = new EncoderChooser();


    public enum HwCodecType {
        HW_H264_BUF, //输入为buffer
        HW_H264_TEX, //输入为Texture
        HW_H264_DISABLE, //硬编硬解不可用
    }

    /**
     * Parses a comma-separated list of key=value pairs into a map, with each subclass turning the
     * value text into its own policy enum.
     */
    static abstract class PolicyTable {

        private Map policies = new HashMap();

        Map getPolicies() {
            return policies;
        }

        abstract Object parseValue(String value);

        /**
         * Adds to the map without clearing it, so an empty or null config keeps earlier entries
         * and a repeated key keeps the last value. Example: "LOW=2,720P=4" stores LOW and 720P; a
         * part like "a=b=c" or one with no '=' does not split into exactly two pieces and is
         * skipped.
         */
        void loadPolicies(String policyConfig) {
            if (TextUtils.isEmpty(policyConfig))
                return;

            String[] policySequences = policyConfig.split(",");
            for (String policySequence : policySequences) {
                if (TextUtils.isEmpty(policySequence))
                    continue;
                String[] policy = policySequence.split("=");
                if (policy.length == 2) {
                    policies.put(policy[0], parseValue(policy[1]));
                }
            }
        }
    }

    /**
     * 解码器选择策略
     */
    static class DecoderChooser {

        /**
         * 默认解码策略：分辨率档位=策略码
         * 策略码与解码类型转换参见{@link DecoderPolicyType}
         */
        private static final String defaultPolicy = String.format(
                Locale.CHINESE,
                "%s=%d,%s=%d,%s=%d,%s=%d",
                "1080P", DecoderPolicyType.POLICY_HW_H264_TEX.getPolicy(),
                "720P", DecoderPolicyType.POLICY_HW_H264_BUF.getPolicy(),
                "480P", DecoderPolicyType.POLICY_SW.getPolicy(),
                "LOW", DecoderPolicyType.POLICY_SW.getPolicy()
        );
        private DecoderPolicyParser decoderPolicies;

        private DecoderChooser() {
            decoderPolicies = new DecoderPolicyParser();
        }

        /**
         * Maps the pixel count to a size bucket and looks up its policy: up to 172800 is LOW, up
         * to 307200 480P, up to 921600 720P, up to 2073600 1080P; anything larger stays disabled.
         * Example: 1280x720 is exactly 921600, so it uses 720P, which the default policy maps to
         * buffer-input hardware.
         */
        private HwCodecType selectDecType(int width, int height) {
            HwCodecType decType = HwCodecType.HW_H264_DISABLE;
            // forceHardwareDecoder re-enables hardware decoding and picks the buffer-input hardware
            // type.
            if (VideoCodecSelector.forceHardwareDecoder.get()) {
                VideoHardwareDecoderHelper.enableH264Decoding();
                decType = HwCodecType.HW_H264_BUF;
            } else {
                long pixels = width * height;
                if (pixels <= 172800L) {
                    decType = decoderPolicies.resolveDecType("LOW");
                } else if (pixels <= 307200L) {
                    decType = decoderPolicies.resolveDecType("480P");
                } else if (pixels <= 921600L) {
                    decType = decoderPolicies.resolveDecType("720P");
                } else if (pixels <= 2073600L) {
                    decType = decoderPolicies.resolveDecType("1080P");
                }
            }
            // Whatever was chosen, including the forced type, drops to disabled when the hardware
            // H.264 decoder is currently switched off.
            if (VideoHardwareDecoderHelper.isH264DecoderEnabled())
                return decType;
            return HwCodecType.HW_H264_DISABLE;
        }

        /**
         * Resolves in a fixed order: a non-empty decoder name from config wins outright; next
         * comes codec 4 with no input type when hardware decoding and the hardware decoder name
         * config are both enabled; otherwise the size policy gives codec 2 when disabled, or codec
         * 4 carrying the chosen input type.
         */
        VideoCodecNames.CodecSpec createDecoderConfig(int level, int width, int height) {
            if (CompatManager.isEnabled(ConfigKeys.VIDEO_DECODER)) {
                String codecName = (String) CompatManager.getRaw(ConfigKeys.VIDEO_DECODER);
                if (StringUtils.isNotEmpty(codecName)) {
                    return new VideoCodecNames.CodecSpec(VideoCodecNames.getCodecId(codecName));
                }
            }

            // This checks the decoder's enabled state before returning codec 4.
            if (VideoCodecSelector.isDecoderTexSupported() && CompatManager.isEnabled(ConfigKeys.H264_HW_DECODER_NAME))
                return new VideoCodecNames.CodecSpec(4);

            HwCodecType decType = selectDecType(width, height);
            if (decType == HwCodecType.HW_H264_DISABLE) {
                return new VideoCodecNames.CodecSpec(2);
            }
            return new VideoCodecNames.CodecSpec(4, decType);
        }

        void loadPolicies() {
            // If the returned string is empty, loadPolicies adds nothing and unset buckets resolve
            // through POLICY_NOP to disabled.
            String policyConfig = CompatManager.getString(ConfigKeys.DECODER_POLICY, defaultPolicy);
            decoderPolicies.loadPolicies(policyConfig);
        }

        /**
         * Codes that may appear as values in the decoder policy config: 16 selects texture input,
         * 4 buffer input, and 2 and 0 both disable hardware decoding.
         */
        enum DecoderPolicyType {
            POLICY_HW_H264_TEX(16, HwCodecType.HW_H264_TEX),
            POLICY_HW_H264_BUF(4, HwCodecType.HW_H264_BUF),
            POLICY_SW(2, HwCodecType.HW_H264_DISABLE),
            POLICY_NOP(0, HwCodecType.HW_H264_DISABLE);

            int policy;
            HwCodecType decType;

            DecoderPolicyType(int policy, HwCodecType decType) {
                this.policy = policy;
                this.decType = decType;
            }

            public final HwCodecType getDecType() {
                return decType;
            }

            public final int getPolicy() {
                return policy;
            }

            public final boolean isHwTex() {
                return decType == HwCodecType.HW_H264_TEX;
            }

            public final boolean isHwBuf() {
                return decType == HwCodecType.HW_H264_BUF;
            }
        }
    }

    static class DecoderPolicyParser extends PolicyTable {

        private DecoderPolicyParser() {
        }

        /**
         * Matches the numeric code against the enum codes; text that is not an integer throws, is
         * printed and caught, and both that and an unlisted code such as 8 give POLICY_NOP.
         */
        DecoderChooser.DecoderPolicyType parseDecoderPolicy(String policy) {

            try {
                int policyValue = Integer.parseInt(policy);
                for (DecoderChooser.DecoderPolicyType policyType : DecoderChooser.DecoderPolicyType.values()) {
                    if (policyType.getPolicy() == policyValue) {
                        return policyType;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return DecoderChooser.DecoderPolicyType.POLICY_NOP;
        }

        /**
         * A bucket absent from the map resolves as POLICY_NOP, that is disabled; the cast holds
         * because the map is filled only through parseValue here.
         */
        HwCodecType resolveDecType(String size) {
            Object policy = getPolicies().get(size);
            if (policy == null) {
                policy = DecoderChooser.DecoderPolicyType.POLICY_NOP;
            }
            return ((DecoderChooser.DecoderPolicyType) policy).getDecType();
        }

        @Override
        Object parseValue(String value) {
            return parseDecoderPolicy(value);
        }
    }

    /**
     * 编码器选择策略
     */
    static class EncoderChooser {

        /**
         * 默认编码策略：分辨率档位=策略码
         * 策略码与编码类型及是否使用摄像头纹理作为编码输入的转换参见{@link EncoderPolicyType}
         */
        private static final String defaultPolicy = String.format(
                Locale.CHINESE,
                "%s=%d,%s=%d,%s=%d,%s=%d",
                "1080P", EncoderPolicyType.POLICY_CAP_TEX_ENC_HW_H264_TEX.getPolicy(),
                "720P", EncoderPolicyType.POLICY_CAP_TEX_ENC_HW_H264_TEX.getPolicy(),
                "480P", EncoderPolicyType.POLICY_CAP_BUF_ENC_SW_H264_BUF.getPolicy(),
                "LOW", EncoderPolicyType.POLICY_CAP_BUF_ENC_SW_H264_BUF.getPolicy()
        );
        private EncoderPolicyParser encoderPolicies;

        private EncoderChooser() {
            encoderPolicies = new EncoderPolicyParser();
        }

        /**
         * Same size buckets as decoding; the force flag takes effect only for the High encode
         * type, so other types always go through the policy table.
         */
        private HwCodecType selectEncType(Context context, int width, int height, VideoEncodeType videoEncodeType) {
            HwCodecType encType = HwCodecType.HW_H264_DISABLE;
            // forceHardwareEncoder, only for the High encode type, re-enables hardware encoding and
            // picks the buffer-input hardware type.
            if (VideoCodecSelector.forceHardwareEncoder.get() && videoEncodeType == VideoEncodeType.High) {
                VideoHardwareEncoderHelper.enableHwH264();
                encType = HwCodecType.HW_H264_BUF;
            } else {
                long pixels = width * height;
                if (pixels <= 172800L) {
                    encType = encoderPolicies.resolveEncType("LOW");
                } else if (pixels <= 307200L) {
                    encType = encoderPolicies.resolveEncType("480P");
                } else if (pixels <= 921600L) {
                    encType = encoderPolicies.resolveEncType("720P");
                } else if (pixels <= 2073600L) {
                    encType = encoderPolicies.resolveEncType("1080P");
                }
            }
            // A forced or policy-picked type is discarded when hardware H.264 encoding is
            // currently disabled.
            if (VideoHardwareEncoderHelper.isHwH264Enabled())
                return encType;
            return HwCodecType.HW_H264_DISABLE;
        }

        /**
         * Reports whether the size bucket's policy uses camera texture input, which only code 16
         * sets; sizes above 2073600 pixels and unset buckets give false.
         */
        private boolean isCapTexSupported(int width, int height, int level) {
            long pixels = width * height;
            if (pixels <= 172800L) {
                return encoderPolicies.supportsCapTex("LOW");
            } else if (pixels <= 307200L) {
                return encoderPolicies.supportsCapTex("480P");
            } else if (pixels <= 921600L) {
                return encoderPolicies.supportsCapTex("720P");
            } else if (pixels <= 2073600L) {
                return encoderPolicies.supportsCapTex("1080P");
            }

            return false;
        }

        /**
         * Same order as decoding, but the config codec name applies only to the High encode type,
         * and the policy path returns codec 4 without an input type; when hardware is not chosen
         * it returns 5 if H.265 may be used, else 1.
         */
        VideoCodecNames.CodecSpec createEncoderConfig(Context context, int level, int width, int height,
                                                      VideoEncodeType videoEncodeType, boolean canUseH265) {
            if (VideoEncodeType.High == videoEncodeType && CompatManager.isEnabled(ConfigKeys.VIDEO_ENCODER)) {
                String codecName = (String) CompatManager.getRaw(ConfigKeys.VIDEO_ENCODER);
                if (StringUtils.isNotEmpty(codecName)) {
                    return new VideoCodecNames.CodecSpec(VideoCodecNames.getCodecId(codecName));
                }
            }

            if (VideoCodecSelector.isEncoderTexSupported() && CompatManager.isEnabled(ConfigKeys.H264_HW_ENCODER_NAME))
                return new VideoCodecNames.CodecSpec(4);

            HwCodecType encType = selectEncType(context, width, height, videoEncodeType);
            if (encType == HwCodecType.HW_H264_DISABLE) {
                return new VideoCodecNames.CodecSpec(canUseH265 ? 5 : 1);
            }
            return new VideoCodecNames.CodecSpec(4);
        }

        void loadPolicies() {
            String policyConfig = CompatManager.getString(ConfigKeys.ENCODER_POLICY, defaultPolicy);
            encoderPolicies.loadPolicies(policyConfig);
        }

        /**
         * 配置中分辨率码对应值为编码类型值
         */
        enum EncoderPolicyType {
            /**
             * Encoder config codes: 16 means texture capture with texture hardware encoding, 4
             * buffer hardware encoding, 2 software encoding, 0 no policy; only 16 sets capTex.
             */
            POLICY_CAP_TEX_ENC_HW_H264_TEX(16, HwCodecType.HW_H264_TEX, true),
            POLICY_CAP_BUF_ENC_HW_H264_BUF(4, HwCodecType.HW_H264_BUF, false),
            POLICY_CAP_BUF_ENC_SW_H264_BUF(2, HwCodecType.HW_H264_DISABLE, false),
            POLICY_NOP(0, HwCodecType.HW_H264_DISABLE, false);

            int policy;
            HwCodecType encType;
            boolean capTex;

            EncoderPolicyType(int policy, HwCodecType encType, boolean capTex) {
                this.policy = policy;
                this.encType = encType;
                this.capTex = capTex;
            }

            public final HwCodecType getEncType() {
                return encType;
            }

            public final int getPolicy() {
                return policy;
            }

            public final boolean isCapTex() {
                return capTex;
            }
        }
    }

    static class EncoderPolicyParser extends PolicyTable {

        private EncoderPolicyParser() {
        }

        /**
         * Same parsing rules as the decoder parser: non-integer text or an unknown code gives
         * POLICY_NOP.
         */
        protected EncoderChooser.EncoderPolicyType parseEncoderPolicy(String policy) {

            try {
                int policyValue = Integer.parseInt(policy);
                for (EncoderChooser.EncoderPolicyType policyType : EncoderChooser.EncoderPolicyType.values()) {
                    if (policyType.getPolicy() == policyValue) {
                        return policyType;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return EncoderChooser.EncoderPolicyType.POLICY_NOP;
        }

        HwCodecType resolveEncType(String size) {
            Object policy = getPolicies().get(size);
            if (policy == null) {
                policy = EncoderChooser.EncoderPolicyType.POLICY_NOP;
            }
            return ((EncoderChooser.EncoderPolicyType) policy).getEncType();
        }

        /**
         * Shares the missing-key fallback of resolveEncType, so an unset bucket reports no texture
         * capture.
         */
        boolean supportsCapTex(String size) {
            Object policy = getPolicies().get(size);
            if (policy == null) {
                policy = EncoderChooser.EncoderPolicyType.POLICY_NOP;
            }
            return ((EncoderChooser.EncoderPolicyType) policy).isCapTex();
        }

        @Override
        protected Object parseValue(String value) {
            return parseEncoderPolicy(value);
        }
    }

    /**
     * Creates fresh force flags, so each call resets both to false, and re-enables both hardware
     * helpers before loading policies; the policy maps are not cleared, so a reload only
     * overwrites the keys its config names.
     */
    public static void init() {
        forceHardwareDecoder = new AtomicBoolean(false);
        forceHardwareEncoder = new AtomicBoolean(false);
        VideoHardwareDecoderHelper.enableH264Decoding();
        VideoHardwareEncoderHelper.enableHwH264();
        encoderChooser.loadPolicies();
        decoderChooser.loadPolicies();
    }

    public static VideoCodecNames.CodecSpec createEncoderConfig(Context context, int level, int width,
                                                                int height, VideoEncodeType videoEncodeType,
                                                                boolean canUseH265) {
        return encoderChooser.createEncoderConfig(context, level, width, height,
                videoEncodeType, canUseH265);
    }

    // 网络类型不为10、20时限制level上限
    private static int clampLevel(Context context, int level, boolean canUseH265) {
        int networkType = NetworkInfo2.getNetworkType(context.getApplicationContext());
        // resolveLevel gives 6 for 4, 5 for 3 and 10 for 5. Off network types 10 and 20, a level
        // above 6 drops to 5 with H.265 or 6 without; then anything above 10 drops to 6 with H.265
        // or 10 without. Example: 11 on type 10 skips the first step and becomes 10 without H.265.
        if (level > VideoCodecSelector.resolveLevel(4)
                && networkType != 10
                && networkType != 20) {
            level = canUseH265 ? VideoCodecSelector.resolveLevel(3) : VideoCodecSelector.resolveLevel(4);
        }
        if (level > VideoCodecSelector.resolveLevel(5)) {
            return canUseH265 ? VideoCodecSelector.resolveLevel(4) : VideoCodecSelector.resolveLevel(5);
        }
        return level;
    }

    public static int getLevel(Context context, boolean canUseH265) {
        return computeLevel(context, canUseH265);
    }

    /**
     * Returns 5 whether or not H.265 is allowed.
     */
    public static int getDefaultLevel(boolean canUseH265) {
        return 5;
    }

    public static VideoCodecNames.CodecSpec createDecoderConfig(int level, int width, int height) {
        return decoderChooser.createDecoderConfig(level, width, height);
    }

    /**
     * Only codec id 4 counts as hardware; 1, 2, 3 and any other id report false.
     */
    public static boolean isHardwareCodec(int codecId) {
        switch (codecId) {
            case 1:
            case 2:
            case 3:
                return false;
            case 4:
                return true;
        }
        return false;
    }

    public static boolean isCapTexSupported(int width, int height, int level) {
        return encoderChooser.isCapTexSupported(width, height, level);
    }

    /**
     * Compares the resolved codes, not the raw levels, and returns rhs on a tie. Example:
     * maxLevel(6, 5) compares 8 with 10 and returns 5.
     */
    public static int maxLevel(int lhs, int rhs) {
        return VideoCodecSelector.resolveLevel(lhs) > VideoCodecSelector.resolveLevel(rhs) ? lhs : rhs;
    }

    /**
     * Memory level 1 gives level 2 (code 4), 2 gives level 3 (code 5), anything else level 4 (code
     * 6); none of these exceeds 6, so the clamp leaves them unchanged.
     */
    private static int computeLevel(Context context, boolean canUseH265) {
        int level;
        switch (MemoryLevelUtil.getMemoryLevel()) {
            case 1:
                level = 2;
                break;
            case 2:
                level = 3;
                break;
            default:
                level = 4;
                break;
        }
        return clampLevel(context, VideoCodecSelector.resolveLevel(level), canUseH265);
    }

    public static void setForceHardwareEncoder(boolean forceHardwareEncoder) {
        VideoCodecSelector.forceHardwareEncoder.set(forceHardwareEncoder);
    }

    public static boolean getForceHardwareEncoder() {
        return VideoCodecSelector.forceHardwareEncoder.get();
    }

    /**
     * Buckets the pixel count by thresholds equal to the pixel counts of ResolutionTable presets
     * 1, 4, 5, 6, 8, 10 and 11, and resolveLevel turns levels 1, 2, 3, 4, 6, 5 and 7 back into
     * exactly those preset numbers. Example: 960x540 is 518400, level 6, code 8. The argument
     * check requires a positive product, and sizes above 2073600 get level 5.
     */
    public static int levelForSize(int lw, int num) {
        int pixels = lw * num;
        Checker.checkArgument(pixels > 0);
        int level;
        long pix = pixels;
        if (pix <= 36864L) {
            level = 1;
        } else if (pix <= 101376L) {
            level = 2;
        } else if (pix <= 172800L) {
            level = 3;
        } else if (pix <= 307200L) {
            level = 4;
        } else if (pix <= 518400L) {
            level = 6;
        } else if (pix <= 921600L) {
            level = 5;
        } else if (pix <= 2073600L) {
            level = 7;
        } else {
            level = 5;
        }
        return level;
    }

    /**
     * Codes 1 to 7 map to 1, 4, 5, 6, 10, 8 and 11 through levelToCode; the switch here only
     * supplies the fallback, which for any other code is 6, so every unknown code resolves to 6.
     */
    public static int resolveLevel(int code) {
        int relCode;
        switch (code) {
            case 1:
                relCode = 1;
                break;
            case 2:
                relCode = 4;
                break;
            case 3:
                relCode = 5;
                break;
            case 5:
                relCode = 10;
                break;
            case 6:
                relCode = 8;
                break;
            case 7:
                relCode = 11;
                break;
            default:
                relCode = 6;
                break;
        }
        return VideoCodecSelector.levelToCode(code, relCode);
    }

    /**
     * Returns defaultCode for any level outside 1 to 7.
     */
    public static int levelToCode(int level, int defaultCode) {
        switch (level) {
            case 1: {
                return 1;
            }
            case 2: {
                return 4;
            }
            case 3: {
                return 5;
            }
            case 4: {
                return 6;
            }
            case 5: {
                return 10;
            }
            case 6: {
                return 8;
            }
            case 7: {
                return 11;
            }
            default: {
                return defaultCode;
            }
        }
    }

    public static void setForceHardwareDecoder(boolean forceHardwareDecoder) {
        VideoCodecSelector.forceHardwareDecoder.set(forceHardwareDecoder);
    }

    public static boolean getForceHardwareDecoder() {
        return VideoCodecSelector.forceHardwareDecoder.get();
    }

    /**
     * Switches the state read by isEncoderTexSupported and by the final check in selectEncType.
     */
    public static void setEncoderHwEnabled(boolean enabled) {
        if (enabled) {
            VideoHardwareEncoderHelper.enableHwH264();
        } else {
            VideoHardwareEncoderHelper.disableHwH264();
        }
    }

    /**
     * Reports availability, unlike isEncoderTexSupported, which reports whether hardware encoding
     * is currently enabled.
     */
    public static boolean isEncoderHwSupported() {
        return VideoHardwareEncoderHelper.isHwH264Available();
    }

    /**
     * Same for decoding: toggles what isDecoderTexSupported and the final check in selectDecType
     * read.
     */
    public static void setDecoderHwEnabled(boolean enabled) {
        if (enabled) {
            VideoHardwareDecoderHelper.enableH264Decoding();
        } else {
            VideoHardwareDecoderHelper.disableH264Decoding();
        }
    }

    public static boolean isDecoderHwSupported() {
        return VideoHardwareDecoderHelper.isH264DecoderAvailable();
    }

    /**
     * With H.265 the cap is code 11; otherwise memory level 1 gives code 4, level 2 gives code 6,
     * and anything else gives code 11.
     */
    public static int getMaxLevel(boolean canUseH265) {
        if (canUseH265) {
            return 11;
        }
        return getTierLevel();
    }

    public static boolean isEncoderTexSupported() {
        return VideoHardwareEncoderHelper.isHwH264Enabled();
    }

    public static boolean isDecoderTexSupported() {
        return VideoHardwareDecoderHelper.isH264DecoderEnabled();
    }

    /**
     * Memory levels 1 and 2 give tiers 0 and 1; any other value gives 2.
     */
    public static int getDeviceTier() {
        switch (MemoryLevelUtil.getMemoryLevel()) {
            case 1:
                return 0;
            case 2:
                return 1;
            default:
                return 2;
        }
    }

    private static int getTierLevel() {
        int level;
        switch (MemoryLevelUtil.getMemoryLevel()) {
            case 1:
                level = 2;
                break;
            case 2:
                level = 4;
                break;
            default:
                level = 7;
                break;
        }
        return VideoCodecSelector.resolveLevel(level);
    }

    /**
     * Returns null instead of an empty list, so callers must check for null.
     */
    public static List getEncoderCodecs() {
        List list = VideoHardwareEncoderHelper.listVendorEncoderNames();
        return list.size() == 0 ? null : list;
    }

    /**
     * Same null-for-empty rule as getEncoderCodecs.
     */
    public static List getDecoderCodecs() {
        List list = VideoHardwareDecoderHelper.listHwDecoderNames();
        return list.size() == 0 ? null : list;
    }

}

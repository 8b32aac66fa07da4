/*
 * Chooses a hardware encoder for a codec type and wraps it in a VideoHardwareEncoder.
 * createEncoder calls findEncoder, which first tries an encoder name and color formats read from
 * CompatManager config. Otherwise, unless the H264 blacklist key is set, it scans the device codec
 * list for the first vendor encoder that supports the mime type and offers a preferred YUV or
 * surface color format. disableHwH264 and enableHwH264 toggle a shared static set that is read
 * only by isHwH264Enabled, and findEncoderLevel maps resolution, frame rate, bitrate and profile
 * to a level constant from levelTable.
 */
package com.netease.nrtc.video.codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.os.Build;

import com.netease.nrtc.compat.CompatManager;
import com.netease.nrtc.compat.ConfigKeys;
import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.video.gl.EglBase14;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.ArrayUtils;
import com.netease.yunxin.base.utils.Compatibility;
import com.netease.yunxin.base.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds a suitable vendor hardware encoder and creates VideoHardwareEncoder instances.
 */
@Keep
public class VideoHardwareEncoderHelper extends MediaCodecHelper {
    private static final String TAG = "VideoHardwareEncoderHelper";

    /*
       H.264 level limits, one row per level:
       {max macroblocks per second, max frame size in macroblocks,
        max frame dimension in macroblocks, max bitrate, level constant}
     */
    static int levelTable[][] = {{1485, 99, 28, 64, 1},     //level 1 0x01
            {1485, 99, 28, 128, 2},    //level 1b 0x02
            {3000, 396, 56, 192, 4},   //level 1.1 0x04
            {6000, 396, 56, 384, 8},   //level 1.2 0x08
            {11880, 396, 56, 768, 16},   //level 1.3 0x10
            {11880, 396, 56, 2000, 32},   //level 2 0x20
            {19800, 792, 79, 4000, 64},   //level 2.1 0x40
            {20250, 1620, 113, 4000, 128},   //level 2.2 0x80
            {40500, 1620, 113, 10000, 256},  //level 3 0x100
            {108000, 3600, 169, 14000, 512},  //level 3.1 0x200
            {216000, 5120, 202, 20000, 1024},  //level 3.2 0x400
            {245760, 8192, 256, 20000, 2048},  //level 4 0x800
            {245760, 8192, 256, 50000, 4096}, //level 4.1 0x1000
            {522240, 8704, 263, 50000, 8192}, //level 4.2 0x2000
            {589824, 22080, 420, 135000, 16384}, // 5 0x4000
            {983040, 36864, 543, 240000, 32768}, // 5.1 0x8000
            {2073600, 36864, 543, 240000, 65536}, // 5.2 0x10000
    };


    // Mime types whose hardware encoding has been disabled.
    private static Set disabledMimeTypes = new HashSet();

    /**
     * Returns the last column of the first levelTable row whose four limits all hold, or 0 if none
     * fits. Example: 640x480 at 20 fps, bitrate 1000000, baseline profile gives avgbr 1000, 40x30
     * macroblocks, fs 1200 and cur_dpb 24000. Level 2.2 fails on 24000 > 20250, and level 3 passes
     * every check, so the result is 256.
     */
    static int findEncoderLevel(int width, int height, int fps, int bitrate, int profile) {
        int maxbitratebase = 1000; //maxbitrate per seconds
        // High and ConstrainedHigh divide the bitrate by 1250 and High10 by 3000; every other
        // profile divides by 1000. A larger divisor lets a higher raw bitrate fit the same table
        // limit.
        if (profile == CodecProfileLevel.AVCProfileHigh) {
            maxbitratebase = 1250;
        } else if(profile == CodecProfileLevel.AVCProfileHigh10) {
            maxbitratebase = 3000;
        } else if(profile == CodecProfileLevel.AVCProfileConstrainedHigh) {
            maxbitratebase = 1250;
        }

        int avgbr = ceilDiv(bitrate, maxbitratebase);

        // Dimensions are counted in 16x16 macroblocks and rounded up, so a height of 481 counts as
        // 31 rows.
        int num_mb_w = ceilDiv(width, 16);
        int num_mb_h = ceilDiv(height, 16);
        int fs = num_mb_w * num_mb_h;
        int cur_dpb = fs*fps;

        for (int i = 0; i < levelTable.length; i++) {
            if ( (cur_dpb <= levelTable[i][0]) && (fs <= levelTable[i][1]) && (Math.max(num_mb_w,num_mb_h) <= levelTable[i][2]) && (avgbr <= levelTable[i][3]) ) {
                return levelTable[i][4];
            }
        }

        return 0;
    }

    /**
     * Rounds the quotient toward positive infinity. For a positive denominator and a non-negative
     * numerator it adds denominator - 1 first, e.g. (481 + 15) / 16 = 31. A negative quotient
     * needs no adjustment because Java division already truncates toward zero. With both arguments
     * negative it adds denominator + 1, e.g. (-5 - 1) / -2 = 3.
     */
    private static int ceilDiv(int numerator, int denominator) {
        if (denominator < 0) {
            if(numerator < 0) {
                numerator += denominator + 1;
            }
            return numerator/denominator;
        } else {
            if(numerator >= 0) {
                numerator += denominator -1;
            }
            return numerator/denominator;
        }
    }
    // Helper struct for findEncoder() below.
    static class EncoderCandidate {
        /**
         * Either format may be null. Both shown builders only create a candidate when at least one
         * of them is non-null.
         */
        EncoderCandidate(String name, Integer colorFormat, Integer surfaceFormat,
                         Map params) {
            this.name = name;
            this.colorFormat = colorFormat;
            this.params = params;
            this.surfaceFormat = surfaceFormat;
        }

        final String name;
        final Integer colorFormat;
        final Integer surfaceFormat;
        Map params;

        @Override
        public String toString() {
            // A null format prints as "00" rather than failing on Integer.toHexString.
            String cf = this.colorFormat != null ? Integer.toHexString(colorFormat) : "00";
            String sf = this.surfaceFormat != null ? Integer.toHexString(surfaceFormat) : "00";
            String ps = this.params != null ? this.params.toString() : "{}";
            return "Name:" + name + ". Color: 0x" + cf + ". Surface: 0X" + sf + ". Params: " + ps;
        }
    }

    // Returns null if no suitable hardware encoder was found.
    private static EncoderCandidate findEncoder(VideoCodecType codecType) {
        // Before KitKat no hardware encoder is ever offered.
        if (!Compatibility.runningOnKitkatOrHigher()) {
            return null;
        }

        // A configured encoder wins before the blacklist is checked, so config can supply an
        // encoder even on a blacklisted model.
        EncoderCandidate candidate = getConfiguredEncoder(codecType);
        if (candidate != null) {
            Trace.i(TAG, "Found compat encoder " + candidate.toString());
            return candidate;
        }

        String errorMsg;
        if (isHwEncoderBlacklisted(codecType)) {
            errorMsg = "Model: " + Build.MODEL + " has black listed hw encoder.";
        } else {
            MediaCodecInfo[] infos = getCodecInfos2();
            if (infos == null) {
                errorMsg = "Cannot retrieve codec info.";
            } else {
                // Returns the first encoder in codec-list order that passes buildCandidate; the
                // null slots getCodecInfos2 can leave are skipped.
                for (MediaCodecInfo info : infos) {
                    if (info == null || !isEncoder(info)) {
                        continue;
                    }

                    Trace.d(TAG, "Found available encoder " + info.getName());
                    candidate = buildCandidate(info, codecType);
                    if (candidate != null) {
                        Trace.i(TAG, "Found target encoder " + candidate.toString());
                        return candidate;
                    }
                }
                // An empty scan returns without logging; only the blacklist and missing-info paths
                // reach the log below.
                return null;
            }
        }

        Trace.i(TAG, errorMsg);
        return null;
    }

    private static boolean isEncoder(MediaCodecInfo info) {
        return info != null && info.isEncoder();
    }

    /**
     * Decides whether texture input is honored: qcom and hisi names qualify from Lollipop, Exynos
     * only from Marshmallow. Other vendors, such as sprd, get texture input turned off.
     */
    private static boolean isSupportedVendorCodec(EncoderCandidate candidate) {
        String codecName = candidate.name;
        return (Compatibility.runningOnLollipopOrHigher() && codecName.startsWith("OMX.qcom."))
                || (Compatibility.runningOnMarshmallowOrHigher() && codecName.startsWith("OMX.Exynos."))
                || (Compatibility.runningOnLollipopOrHigher() && codecName.startsWith("OMX.hisi."));
    }

    /**
     * Checks run in order: mime type, then color formats, then vendor name prefix. The candidate
     * always carries an empty params map.
     */
    private static EncoderCandidate buildCandidate(MediaCodecInfo info, VideoCodecType codecType) {
        if (!supportsMimeType(info, codecType)) {
            return null;
        }

        // codecCapabilities have different codec profiles, we choose a single ColorFormat here
        Integer yuvColorFormat = findColorFormat(preferredColorFormats, info.getCapabilitiesForType(codecType.mimeType()));
        Integer surfaceColorFormat = findColorFormat(surfaceColorFormats, info.getCapabilitiesForType(codecType.mimeType()));
        // A codec with neither a preferred YUV format nor surface support is rejected.
        if (yuvColorFormat == null && surfaceColorFormat == null) {
            return null;
        }

        if (!isVendorEncoder(info, codecType)) {
            return null;
        }

        return new EncoderCandidate(info.getName(), yuvColorFormat, surfaceColorFormat, Collections.EMPTY_MAP);
    }

    /**
     * Only H264 reads config keys; other codec types always return null. A configured format is
     * kept only if it appears in preferredColorFormats or surfaceColorFormats. If neither
     * survives, or the name is empty, the result is null and findEncoder falls back to scanning.
     */
    private static EncoderCandidate getConfiguredEncoder(VideoCodecType codecType) {
        EncoderCandidate e = null;
        String name = null;
        int yuvFormat = -1, tex2dFormat = -1;
        switch (codecType) {
            case H264:
                name = (String) CompatManager.getRaw(ConfigKeys.H264_HW_ENCODER_NAME);
                yuvFormat = CompatManager.getInt(ConfigKeys.H264_HW_ENCODER_YUV_COLOR, -1);
                tex2dFormat = CompatManager.getInt(ConfigKeys.H264_HW_ENCODER_SURFACE_COLOR, -1);
                break;
            default:
                break;
        }

        if (StringUtils.isNotEmpty(name)) {
            Integer sf = ArrayUtils.contains(surfaceColorFormats, tex2dFormat) ? tex2dFormat : null;
            Integer yf = ArrayUtils.contains(preferredColorFormats, yuvFormat) ? yuvFormat : null;
            if (yf != null || sf != null) {
                e = new EncoderCandidate(name, yf, sf, Collections.EMPTY_MAP);
            }
        }

        return e;
    }

    /**
     * Only isHwH264Enabled reads this set; findEncoder and createEncoder do not consult it.
     */
    @SuppressWarnings("unused")
    public static void disableHwH264() {
        Trace.i(TAG, "HW H264 encoding is disabled");
        disabledMimeTypes.add(VideoCodecType.H264.mimeType());
    }

    @SuppressWarnings("unused")
    public static void enableHwH264() {
        Trace.i(TAG, "HW H264 encoding is enabled");
        disabledMimeTypes.remove(VideoCodecType.H264.mimeType());
    }

    /**
     * H264 accepts four vendor prefixes and H265 two; every other codec type is rejected.
     */
    private static boolean isVendorEncoder(MediaCodecInfo info, VideoCodecType codecType) {
        String name = info.getName();
        switch (codecType) {
            case H264:
                return name.startsWith("OMX.qcom.")
                        || name.startsWith("OMX.Exynos.")
                        || name.startsWith("OMX.sprd.")
                        || name.startsWith("OMX.hisi.");
            case H265:
                return name.startsWith("OMX.qcom.")
                        || name.startsWith("OMX.hisi.");
            default:
                return false;
        }
    }

    /**
     * Only H264 has a blacklist key, defaulting to false; every other type is never blacklisted.
     */
    private static boolean isHwEncoderBlacklisted(VideoCodecType codecType) {
        boolean disabled = false;
        switch (codecType) {
            case H264:
                disabled = CompatManager.getBoolean(ConfigKeys.HW_ENCODER_H264_BLACKLIST, false);
                break;
        }
        return disabled;
    }

    /**
     * Creates VideoHardwareEncoder by encoder name and video codec type.
     */
    @Keep
    public static VideoHardwareEncoder createEncoder(String codecName, boolean forTexture, EglBase14.Context context, long nativeMediaContext) {
        // Enum.valueOf throws IllegalArgumentException for a name that matches no VideoCodecType
        // constant.
        VideoCodecType codecType = VideoCodecType.valueOf(codecName);
        EncoderCandidate candidate = findEncoder(codecType);
        if (candidate == null) {
            return null;
        }

        // Texture input is requested only when the caller asks for it and isSupportedVendorCodec
        // accepts the candidate's name.
        return new VideoHardwareEncoder(candidate.name, codecType, candidate.surfaceFormat,
                candidate.colorFormat, null, getFrameRate(codecType), forTexture && isSupportedVendorCodec(candidate), nativeMediaContext, context);
    }

    /**
     * Any codec type other than H264 or H265 throws IllegalArgumentException.
     */
    private static int getFrameRate(VideoCodecType codecType) {
        switch (codecType) {
            case H264:
                // The H264 rate drops from 20 to 5 while EngineConfig2.lowEnergy is set.
                return EngineConfig2.lowEnergy ? 5 : 20;
            case H265:
                return 20;
            default:
                throw new IllegalArgumentException("Unsupported VideoCodecType " + codecType);
        }
    }

    /**
     * Repeats the full lookup, config read and codec-list scan on every call.
     */
    public static boolean isHwH264Available() {
        return findEncoder(VideoCodecType.H264) != null;
    }

    /**
     * The disabled check comes first and short-circuits, so a disabled H264 skips the codec scan.
     */
    public static boolean isHwH264Enabled() {
        return !disabledMimeTypes.contains(VideoCodecType.H264.mimeType()) && isHwH264Available();
    }

    /**
     * Uses its own prefix list, which adds MTK and requires the ".video" or ".VIDEO" part. Returns
     * null only when the codec info array is null; otherwise the list may be empty.
     */
    public static List listVendorEncoderNames() {
        MediaCodecInfo[] infos = getCodecInfos2();
        if (infos == null) {
            Trace.e(TAG, "Cannot retrieve codec info.");
            return null;
        }

        List names = new ArrayList();
        for (MediaCodecInfo info : infos) {
            if (info != null && isEncoder(info)) {
                if (info.getName().startsWith("OMX.qcom.video")
                        || info.getName().startsWith("OMX.hisi.video")
                        || info.getName().startsWith("OMX.sprd.video")
                        || info.getName().startsWith("OMX.Exynos.video")
                        || info.getName().startsWith("OMX.MTK.VIDEO")) {
                    names.add(info.getName());
                }
            }
        }
        return names;
    }
}

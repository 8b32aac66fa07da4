/*
 * Picks a hardware video decoder for a codec type and builds a VideoHardwareDecoder from the
 * choice. selectDecoder first tries a decoder name and color format from CompatManager config,
 * then, unless config blacklists the codec, scans the platform codec list. In that scan it takes
 * the first decoder that supports the MIME type, has a color format from
 * MediaCodecHelper.allColorFormats, and whose name has a listed vendor prefix. A static set of
 * disabled MIME types is shared by the H.264 enable, disable and query methods.
 */
package com.netease.nrtc.video.codec;

import android.media.MediaCodecInfo;
import android.os.Build;

import com.netease.nrtc.compat.CompatManager;
import com.netease.nrtc.compat.ConfigKeys;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.ArrayUtils;
import com.netease.yunxin.base.utils.Compatibility;
import com.netease.yunxin.base.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Keep
public class VideoHardwareDecoderHelper extends MediaCodecHelper {
    private static final String TAG = "VideoHardwareDecoderHelper";

    // HW decoding is enabled by default if one is available
    private static Set disabledMimeTypes = new HashSet<>();

    /**
     * Returns null when no decoder is selected, so callers must check the result. The context and
     * callback values are handed unchanged to VideoHardwareDecoder.
     */
    @Keep
    public static VideoHardwareDecoder createDecoder(String mimeType, boolean enableTexture, long context, long callback) {
        // Enum valueOf looks up a constant by its name, so mimeType must be a constant name such
        // as "H264". An unknown string throws IllegalArgumentException and null throws
        // NullPointerException.
        VideoCodecType codecType = VideoCodecType.valueOf(mimeType);
        DecoderConfig conf = selectDecoder(codecType, enableTexture);
        if (conf == null) {
            return null;
        }
        return new VideoHardwareDecoder(conf.codecName, codecType, conf.colorFormat, conf.extraValue, context, callback);
    }

    public static boolean isH264DecoderAvailable() {
        return selectDecoder(VideoCodecType.H264, false) != null;
    }

    /**
     * disabledMimeTypes is read only here. createDecoder and selectDecoder never consult it, so
     * disabling H.264 changes this answer but not decoder creation.
     */
    public static boolean isH264DecoderEnabled() {
        return !disabledMimeTypes.contains(VideoCodecType.H264.mimeType()) && isH264DecoderAvailable();
    }

    public static void enableH264Decoding() {
        Trace.i(TAG, "HW H264 decoding is enabled");
        disabledMimeTypes.remove(VideoCodecType.H264.mimeType());
    }

    public static void disableH264Decoding() {
        Trace.i(TAG, "HW H264 decoding is disabled");
        disabledMimeTypes.add(VideoCodecType.H264.mimeType());
    }

    /**
     * Returns null below KitKat, when the codec is blacklisted with no compat entry, when the
     * codec list can't be read, or when nothing matches.
     */
    private static DecoderConfig selectDecoder(VideoCodecType codecType, boolean enableTexture) {
        if (!Compatibility.runningOnKitkatOrHigher()) {
            // No API Level Support
            return null;
        }
        // A configured decoder wins even when the blacklist flag is set, because the blacklist
        // check only runs after this.
        DecoderConfig decoderConfig = getDecoderConfig(codecType, enableTexture);
        if (decoderConfig != null) {
            Trace.i(TAG, "Found compat decoder " + decoderConfig.codecName + ". Color: 0x" + Integer.toHexString(decoderConfig.colorFormat) + ". Surface: " + enableTexture);
            return decoderConfig;
        }

        // A true result here means the blacklist flag is set. It stops the platform scan.
        if (isHwDecoderEnabled(codecType)) {
            // black listed
            Trace.i(TAG, "Model: " + Build.MODEL + " has black listed hw decoder.");
            return null;
        }

        MediaCodecInfo[] mediaCodecInfos = getCodecInfos2();
        if (mediaCodecInfos == null) {
            Trace.i(TAG, "Cannot retrieve codec info.");
            return null;
        }

        // The scan follows the order of the codec info array, so if several decoders qualify, the
        // earliest one is returned. Encoders and null entries are skipped.
        for (MediaCodecInfo mediaCodecInfo : mediaCodecInfos) {
            if (mediaCodecInfo != null && !isEncoder(mediaCodecInfo)) {
                DecoderConfig decConf = matchCodecInfo(mediaCodecInfo, codecType);
                if (decConf != null) {
                    Trace.i(TAG, "Found target decoder " + decConf.codecName + ". Color: 0x" + Integer.toHexString(decConf.colorFormat));
                    return decConf;
                }
            }
        }
        // No HW decoder.
        return null;
    }

    private static boolean isEncoder(MediaCodecInfo mediaCodecInfo) {
        return mediaCodecInfo != null && mediaCodecInfo.isEncoder();
    }

    /**
     * Only H.264 reads a config flag, with a default of false. Every other codec type returns
     * false and is never blocked.
     */
    private static boolean isHwDecoderEnabled(VideoCodecType codecType) {
        switch (codecType) {
            case H264:
                return CompatManager.getBoolean(ConfigKeys.HW_DECODER_H264_BLACKLIST, false);
            default:
                return false;
        }
    }

    private static DecoderConfig matchCodecInfo(MediaCodecInfo info, VideoCodecType codecType) {
        if (!supportsMimeType(info, codecType)) {
            return null;
        }

        Integer colorFormat = null;
        try {
            // getCapabilitiesForType can throw, for example on an unsupported type. The exception
            // is logged, colorFormat stays null, and the codec is rejected.
            colorFormat = findColorFormat(MediaCodecHelper.allColorFormats, info.getCapabilitiesForType(codecType.mimeType()));
        } catch (Exception e) {
            Trace.w(TAG, "isSupportedCodec failed:" + e);
        }

        if (colorFormat == null) {
            return null;
        }

        // The vendor check runs last, so an unlisted vendor is rejected only after its
        // capabilities have been queried.
        if (!isKnownVendorCodec(info, codecType)) {
            return null;
        }
        return new DecoderConfig(info.getName(), colorFormat, null);
    }

    /**
     * For H.265, extraValue stays null because no flag key is read. Any other type leaves
     * decoderName null and yields null.
     */
    private static DecoderConfig getDecoderConfig(VideoCodecType codecType, boolean enableTexture) {
        String decoderName = null;
        int color = -1;
        Integer extraValue = null;

        switch (codecType) {
            case H264:
                decoderName = (String) CompatManager.getRaw(ConfigKeys.H264_HW_DECODER_NAME);
                color = CompatManager.getInt(ConfigKeys.H264_HW_DECODER_COLOR, -1);
                extraValue = (Integer) CompatManager.getRaw(ConfigKeys.H264_HW_DECODER_FLAG);
                break;
            case H265:
                decoderName = (String) CompatManager.getRaw(ConfigKeys.H265_HW_DECODER_NAME);
                color = CompatManager.getInt(ConfigKeys.H265_HW_DECODER_COLOR, -1);
                break;
        }

        // With texture output, the color is not validated. A configured name with color -1, the
        // default when unset, is still accepted.
        if (enableTexture) {
            if (StringUtils.isNotEmpty(decoderName)) {
                return new DecoderConfig(decoderName, color, extraValue);
            }
        } else {
            // Byte-buffer output also needs the configured color to be in allColorFormats. For
            // example, if the name is set but the color is unset, -1 is accepted only when that
            // list contains -1.
            if (StringUtils.isNotEmpty(decoderName) && ArrayUtils.contains(allColorFormats, color)) {
                return new DecoderConfig(decoderName, color, extraValue);
            }
        }
        return null;
    }

    // Only decoders from a few known vendors are used
    private static boolean isKnownVendorCodec(MediaCodecInfo info, VideoCodecType codecType) {
        // Matching uses name prefixes only. H.264 accepts four prefixes, H.265 accepts two, and
        // every other type is rejected.
        String vendor = info.getName();

        switch (codecType) {
            case H264:
                return (vendor.startsWith("OMX.qcom.")
                        || vendor.startsWith("OMX.Exynos.")
                        || vendor.startsWith("OMX.sprd.")
                        || vendor.startsWith("OMX.hisi."));
            case H265:
                return (vendor.startsWith("OMX.qcom.")
                        || vendor.startsWith("OMX.hisi."));
            default:
                return false;
        }
    }

    /**
     * Returns null if the codec list can't be read; otherwise it returns a list, which may be
     * empty. Names aren't filtered by MIME type.
     */
    public static List<String> listHwDecoderNames() {
        MediaCodecInfo[] mediaCodecInfos = getCodecInfos2();
        if (mediaCodecInfos == null) {
            Trace.i(TAG, "Cannot retrieve codec info.");
            return null;
        }

        List<String> availables = new ArrayList<>();
        for (MediaCodecInfo mediaCodecInfo : mediaCodecInfos) {
            if (mediaCodecInfo != null && !isEncoder(mediaCodecInfo)) {

                // These prefixes include the video infix and add OMX.MTK.VIDEO, which
                // isKnownVendorCodec doesn't accept. A name listed here may still be refused by
                // selectDecoder.
                if (mediaCodecInfo.getName().startsWith("OMX.qcom.video")
                        || mediaCodecInfo.getName().startsWith("OMX.hisi.video")
                        || mediaCodecInfo.getName().startsWith("OMX.sprd.video")
                        || mediaCodecInfo.getName().startsWith("OMX.Exynos.video")
                        || mediaCodecInfo.getName().startsWith("OMX.MTK.VIDEO")) {
                    availables.add(mediaCodecInfo.getName());
                }
            }
        }
        return availables;
    }

    /**
     * Holds the selected decoder. extraValue comes only from H.264 compat config and is null for
     * scanned decoders.
     */
    static class DecoderConfig {
        final String codecName;
        final int colorFormat;
        final Integer extraValue;

        DecoderConfig(String codecName, int colorFormat, Integer extraValue) {
            this.codecName = codecName;
            this.colorFormat = colorFormat;
            this.extraValue = extraValue;
        }
    }
}

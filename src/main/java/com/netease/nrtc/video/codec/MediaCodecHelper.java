/*
 * Shared MediaCodec lookups for choosing an encoder. getCodecInfos2 lists the device's codecs on
 * both old and new API levels, supportsMimeType filters them by a VideoCodecType's mime type, and
 * findColorFormat picks one color format from a priority list. The hardware encoder helper passes
 * preferredColorFormats or surfaceColorFormats as that list.
 */
package com.netease.nrtc.video.codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Compatibility;

/**
 * Shared helpers for looking up MediaCodec codecs and their color formats.
 */
class MediaCodecHelper {
    private static final String TAG = "MediaCodecHelper";

    // Prioritized list of acceptable color formats.
    final static int[] allColorFormats = new int[]{
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar,
            // Qualcomm vendor-specific YUV formats
            0x7FA30C01,
            0x7FA30C02,
            0x7FA30C03,
            0x7FA30C04
    };
    /**
     * YUV formats accepted when building an encoder candidate, highest priority first;
     * findColorFormat returns the earliest entry the codec supports.
     */
    final static int[] preferredColorFormats = new int[]{
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar,
            0x7FA30C04
    };
    /**
     * The only surface input format accepted, used to tell whether a codec can take texture or
     * surface input.
     */
    final static int[] surfaceColorFormats = new int[]{
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
    };

    /**
     * The outer loop walks the priority list, so the codec's own ordering never matters: if a
     * codec lists SemiPlanar before Planar, Planar is still returned because it comes first in
     * preferredColorFormats. Returns null when no entry matches.
     */
    static Integer findColorFormat(int[] preferredColorFormats, MediaCodecInfo.CodecCapabilities capabilities) {
        for (int pcf : preferredColorFormats) {
            for (int cf : capabilities.colorFormats) {
                if (cf == pcf) {
                    return cf;
                }
            }
        }
        return null;
    }

    /**
     * Uses an exact, case-sensitive String.equals against each type the codec reports.
     */
    static boolean supportsMimeType(MediaCodecInfo info, VideoCodecType videoCodecType) {
        for (String type : info.getSupportedTypes()) {
            if (videoCodecType.mimeType().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * From Lollipop on, the REGULAR_CODECS list is used. Before that, codecs are read one index at
     * a time; an index that throws IllegalArgumentException is logged and its slot is left null,
     * so callers must skip null entries.
     */
    static MediaCodecInfo[] getCodecInfos2() {
        MediaCodecInfo[] codecInfos;
        if (Compatibility.runningOnLollipopOrHigher()) {
            codecInfos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        } else {
            codecInfos = new MediaCodecInfo[MediaCodecList.getCodecCount()];
            for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
                try {
                    codecInfos[i] = MediaCodecList.getCodecInfoAt(i);
                } catch (IllegalArgumentException ex) {
                    Trace.e(TAG, "Cannot retrieve decoder codec info " + ex);
                }
            }
        }

        return codecInfos;
    }
}

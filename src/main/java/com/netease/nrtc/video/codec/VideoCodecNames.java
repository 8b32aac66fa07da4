/*
 * Converts between codec name strings and integer codec ids, and defines CodecSpec, which pairs a
 * codec id with a hardware output mode from VideoCodecSelector.HwCodecType. CodecSpec derives its
 * texture and hardware flags from that mode and compares equal only when both the id and the mode
 * match.
 */
package com.netease.nrtc.video.codec;

import com.netease.nrtc.video.engine.VideoCodecSelector;

/**
 * Maps video codec names to codec ids and back.
 */
public class VideoCodecNames {

    public static final int CODEC_NONE = -1;
    public static final int CODEC_OPENH264 = 1;
    public static final int CODEC_FFMPEG = 2;
    public static final int CODEC_I420 = 3;
    public static final int CODEC_HW_H264 = 4;
    public static final int CODEC_X264 = 5;

    /**
     * Any name outside the five known strings maps to CODEC_NONE. A null name throws
     * NullPointerException, because a switch on a String dereferences it.
     */
    public static int getCodecId(String name) {
        switch(name) {
            case "openh264":
                return CODEC_OPENH264;
            case "ffmpeg":
                return CODEC_FFMPEG;
            case "i420":
                return CODEC_I420;
            case "hw_h264":
                return CODEC_HW_H264;
            case "x264":
                return CODEC_X264;
            default:
                return CODEC_NONE;
        }
    }

    /**
     * Inverse of getCodecId for the five known ids. Any other id, including CODEC_NONE, yields
     * "unknown", so "unknown" maps back to CODEC_NONE.
     */
    public static String getCodecName(int codecId) {
        switch(codecId) {
            case CODEC_OPENH264:
                return "openh264";
            case CODEC_FFMPEG:
                return "ffmpeg";
            case CODEC_I420:
                return "i420";
            case CODEC_HW_H264:
                return "hw_h264";
            case CODEC_X264:
                return "x264";
            default:
                return "unknown";
        }
    }

    public static class CodecSpec {
        private final int codecId;
        private final VideoCodecSelector.HwCodecType outputMode;

        /**
         * Picks the mode from the id: CODEC_HW_H264 gets HW_H264_BUF, so isHardwareBacked is true
         * and isTexture is false; every other id gets HW_H264_DISABLE.
         */
        public CodecSpec(int codecId) {
            this(codecId, defaultOutputMode(codecId));
        }

        /**
         * The mode is stored as given and may be null; a null mode makes both isTexture and
         * isHardwareBacked false.
         */
        public CodecSpec(int codecId, VideoCodecSelector.HwCodecType mode) {
            this.codecId = codecId;
            this.outputMode = mode;
        }

        private static VideoCodecSelector.HwCodecType defaultOutputMode(int codecId) {
            switch(codecId) {
                case VideoCodecNames.CODEC_HW_H264:
                    return VideoCodecSelector.HwCodecType.HW_H264_BUF;
                default:
                    return VideoCodecSelector.HwCodecType.HW_H264_DISABLE;
            }
        }

        public int getCodecId() {
            return codecId;
        }

        public boolean matchesCodecId(int codecId) {
            return this.codecId == codecId;
        }

        public boolean isTexture() {
            return outputMode == VideoCodecSelector.HwCodecType.HW_H264_TEX;
        }

        /**
         * True for either the texture or the buffer output mode; isTexture is true only for the
         * texture mode.
         */
        public boolean isHardwareBacked() {
          return outputMode == VideoCodecSelector.HwCodecType.HW_H264_TEX
            || outputMode == VideoCodecSelector.HwCodecType.HW_H264_BUF;
        }

        public String getName() {
            return VideoCodecNames.getCodecName(codecId);
        }

        /**
         * Two specs with the same id but different modes, such as HW_H264_TEX and HW_H264_BUF, are
         * not equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            CodecSpec o = (CodecSpec) obj;
            if (codecId !=  o.codecId) {
                return false;
            }
            if (outputMode != o.outputMode) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Combines the same two fields as equals, so equal specs hash alike; a null mode
            // contributes 0.
            int result = codecId;
            result = 31 * result + (outputMode != null ? outputMode.hashCode() : 0);
            return result;
        }
    }
}

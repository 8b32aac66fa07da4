/*
 * Declares the receive-side video statistics record of one remote user as typed setters without
 * bodies. Each annotation gives a JSON key and a value of 0, or the empty string for text. The
 * annotation kind always matches the parameter type, and the key string, not the method name,
 * decides where a value is stored.
 */
package com.netease.nrtc.monitor.statistics.report.model;

import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInt;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineLong;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineString;

/**
 * Per-sample video receive counters of one remote user, written under "rx"."video".
 * Each call stores its value under the annotated JSON key and returns the model for chaining.
 */
public interface VideoStatsModel {
    /**
     * The remote user id is a long entry, so ids beyond the int range are kept whole.
     */
    @StatisticDefineLong(key = "uid", value = 0)
    VideoStatsModel setUid(long value);

    @StatisticDefineLong(key = "video_bitrate", value = 0)
    VideoStatsModel videoBitrate(long value);

    @StatisticDefineInt(key = "video_decoder_bitrate", value = 0)
    VideoStatsModel videoDecoderBitrate(int value);

    @StatisticDefineInt(key = "video_frame_interval", value = 0)
    VideoStatsModel videoFrameInterval(int value);

    @StatisticDefineString(key = "video_resolution", value = "")
    VideoStatsModel videoResolution(String value);

    @StatisticDefineInt(key = "video_fps", value = 0)
    VideoStatsModel videoFps(int value);

    @StatisticDefineInt(key = "video_decode_stuck_time", value = 0)
    VideoStatsModel videoDecodeStuckTime(int value);

    /**
     * The high-level and low-level render ratios are separate int entries; setting one leaves the
     * other at its own value.
     */
    @StatisticDefineInt(key = "video_render_diftime_over_highlevel_ratio", value = 0)
    VideoStatsModel videoRenderDiftimeOverHighlevelRatio(int value);

    @StatisticDefineInt(key = "video_render_diftime_over_lowlevel_ratio", value = 0)
    VideoStatsModel videoRenderDiftimeOverLowlevelRatio(int value);

    @StatisticDefineInt(key = "video_decode_usage_ms", value = 0)
    VideoStatsModel videoDecodeUsageMs(int value);

    /**
     * The same key, video_codec, also appears in the published-stream model; here it belongs to
     * the received stream of this uid.
     */
    @StatisticDefineString(key = "video_codec", value = "")
    VideoStatsModel videoCodec(String value);

    /**
     * Max and min jitter-buffer delays go to two keys and are set by two calls.
     */
    @StatisticDefineInt(key = "video_jb_buffer_delay_max", value = 0)
    VideoStatsModel videoJBBufferDelayMax(int value);

    @StatisticDefineInt(key = "video_jb_buffer_delay_min", value = 0)
    VideoStatsModel videoJBBufferDelayMin(int value);

    @StatisticDefineInt(key = "video_frame_recover_ratio", value = 0)
    VideoStatsModel videoFrameRecoverRatio(int value);

    @StatisticDefineInt(key = "video_redundancy_rate", value = 0)
    VideoStatsModel videoRedundancyRate(int value);

    @StatisticDefineInt(key = "video_jitter_buffer_wait_time", value = 0)
    VideoStatsModel videoJitterBufferWaitTime(int value);

    /**
     * The key is spelled video_build_fream_time exactly; anything that reads the report matches on
     * this string.
     */
    @StatisticDefineInt(key = "video_build_fream_time", value = 0)
    VideoStatsModel videoBuildFreamTime(int value);

    /**
     * The method name is in snake case, unlike its neighbours, and callers must use it as written.
     */
    @StatisticDefineInt(key = "video_stuck", value = 0)
    VideoStatsModel video_stuck(int value);

    @StatisticDefineInt(key = "video_lost_rate", value = 0)
    VideoStatsModel videoLostRate(int value);

    @StatisticDefineInt(key = "video_remain_lost_rate", value = 0)
    VideoStatsModel videoRemainLostRate(int value);

    @StatisticDefineInt(key = "vsync_max_video_audio_timestamp_diff", value = 0)
    VideoStatsModel vsyncMaxVideoAudioTimestampDiff(int value);

    @StatisticDefineInt(key = "vsync_decode_only_frame", value = 0)
    VideoStatsModel vsyncDecodeOnlyFrame(int value);
}

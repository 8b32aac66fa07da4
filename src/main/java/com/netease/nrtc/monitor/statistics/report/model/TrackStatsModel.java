/*
 * Declares the statistics record of one published video stream as typed setters without bodies.
 * Each setter carries an annotation that gives its JSON key and a value of 0, or the empty string
 * for text. The annotation kind always matches the parameter type: Int for int, Long for long,
 * String for String. The value is stored under the key string, not the method name, so renaming a
 * method leaves the output alone but editing a key changes it.
 */
package com.netease.nrtc.monitor.statistics.report.model;

import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInt;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineLong;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineString;

/**
 * Per-sample counters of one published video stream, written under "multi_pub_video".
 * Each call stores its value under the annotated JSON key and returns the model for chaining.
 */
public interface TrackStatsModel {
    /**
     * Method names mix a set prefix with bare names; both kinds work the same way and store under
     * the key given in their annotation.
     */
    @StatisticDefineInt(key = "stream_level", value = 0)
    TrackStatsModel setStreamLevel(int value);

    @StatisticDefineInt(key = "video_encode_usage_ms", value = 0)
    TrackStatsModel videoEncodeUsageMs(int value);

    /**
     * Text entries carry an empty-string value in the annotation, where the numeric entries carry
     * 0.
     */
    @StatisticDefineString(key = "video_codec", value = "")
    TrackStatsModel videoCodec(String value);

    @StatisticDefineInt(key = "video_enc_force_iframe", value = 0)
    TrackStatsModel videoEncForceIFrame(int value);

    @StatisticDefineInt(key = "video_enc_gop", value = 0)
    TrackStatsModel videoEncGop(int value);

    /**
     * The long entries here are video_network_rate, video_pframe_k, video_pframe_n and
     * video_qos_set_rate; keep the annotation kind and the parameter type in step when changing
     * one.
     */
    @StatisticDefineLong(key = "video_network_rate", value = 0)
    TrackStatsModel videoNetworkRate(long value);

    @StatisticDefineInt(key = "video_redundancy_rate", value = 0)
    TrackStatsModel videoRedundancyRate(int value);

    @StatisticDefineInt(key = "video_drop_frame_num", value = 0)
    TrackStatsModel videoDropFrameNum(int value);

    @StatisticDefineInt(key = "video_iframe_num", value = 0)
    TrackStatsModel videoIframeNum(int value);

    /**
     * video_pframe_k and video_pframe_n are two separate long entries, each set on its own.
     */
    @StatisticDefineLong(key = "video_pframe_k", value = 0)
    TrackStatsModel videoPFrameK(long value);

    @StatisticDefineLong(key = "video_pframe_n", value = 0)
    TrackStatsModel videoPFrameN(long value);

    @StatisticDefineInt(key = "video_qos_set_fps", value = 0)
    TrackStatsModel videoQosSetFps(int value);

    @StatisticDefineInt(key = "tx_video_packets_per_second", value = 0)
    TrackStatsModel setTxVideoPacketsPerSecond(int value);

    @StatisticDefineInt(key = "video_encoder_rate", value = 0)
    TrackStatsModel videoEncoderRate(int value);

    @StatisticDefineLong(key = "video_qos_set_rate", value = 0)
    TrackStatsModel videoQosSetRate(long value);

    @StatisticDefineInt(key = "long_jump_frame_flag", value = 0)
    TrackStatsModel longJumpFrameFlag(int value);

    /**
     * The key is avg_qp in lower case; consumers see only this key, not the method's spelling.
     */
    @StatisticDefineInt(key = "avg_qp", value = 0)
    TrackStatsModel setAvgQP(int value);

    @StatisticDefineInt(key = "video_frame_kmin", value = 0)
    TrackStatsModel videoFrameKMin(int value);

    /**
     * Sent as a string entry, unlike the numeric rates and counts around it.
     */
    @StatisticDefineString(key = "video_sender_resolution", value = "")
    TrackStatsModel videoSenderResolution(String value);

    @StatisticDefineInt(key = "video_remote_bandwidth_limit", value = 0)
    TrackStatsModel videoRemoteBandwidthLimit(int value);

    @StatisticDefineInt(key = "avg_encode_usage", value = 0)
    TrackStatsModel avgEncodeUsage(int value);

    @StatisticDefineInt(key = "avg_jump_frame_rate", value = 0)
    TrackStatsModel avgJumpFrameRate(int value);

    @StatisticDefineInt(key = "avg_over_frame_rate", value = 0)
    TrackStatsModel avgOverFrameRate(int value);
}

/*
 * Declares the setters for one remote user's receive-side audio network and jitter buffer figures.
 * Apart from setUid, the setters drop the set prefix, and each key is a snake case form of the
 * method name, e.g. jbLoss400 to jb_loss400.
 */
package com.netease.nrtc.monitor.statistics.report.model;

import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInt;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineLong;

/**
 * Per-sample audio network counters of one remote user, written under "rx"."net".
 * Each call stores its value under the annotated JSON key and returns the model for chaining.
 */
public interface NetStatsModel {
    /**
     * uses the same uid key and Long annotation as AudioStatsModel, so both models label their
     * figures with the user in the same way.
     */
    @StatisticDefineLong(key = "uid", value = 0)
    NetStatsModel setUid(long value);

    /**
     * audio_bitrate is the only long figure besides uid; the decoder bitrate below is an int.
     */
    @StatisticDefineLong(key = "audio_bitrate", value = 0)
    NetStatsModel audioBitrate(long value);

    @StatisticDefineInt(key = "audio_decoder_bitrate", value = 0)
    NetStatsModel audioDecoderBitrate(int value);

    @StatisticDefineInt(key = "audio_lost_rate", value = 0)
    NetStatsModel audioLostRate(int value);

    @StatisticDefineInt(key = "audio_remain_lost_rate", value = 0)
    NetStatsModel audioRemainLostRate(int value);

    @StatisticDefineInt(key = "voice_gap", value = 0)
    NetStatsModel voiceGap(int value);

    @StatisticDefineInt(key = "voice_count", value = 0)
    NetStatsModel voiceCount(int value);

    @StatisticDefineInt(key = "audiojb_delay", value = 0)
    NetStatsModel audiojbDelay(int value);

    @StatisticDefineInt(key = "audio_stuck", value = 0)
    NetStatsModel audioStuck(int value);

    @StatisticDefineInt(key = "jb_put_in_pkt_num", value = 0)
    NetStatsModel jbPutInPktNum(int value);

    @StatisticDefineInt(key = "jb_frame_list_size", value = 0)
    NetStatsModel jbFrameListSize(int value);

    @StatisticDefineInt(key = "jb_frame_list_eff_size", value = 0)
    NetStatsModel jbFrameListEffSize(int value);

    /**
     * jb_frame_list_eff_size95 is a key of its own beside jb_frame_list_eff_size; the digits are
     * part of the key string, as in jb_loss400.
     */
    @StatisticDefineInt(key = "jb_frame_list_eff_size95", value = 0)
    NetStatsModel jbFrameListEffSize95(int value);

    @StatisticDefineInt(key = "jb_loss400", value = 0)
    NetStatsModel jbLoss400(int value);

    @StatisticDefineInt(key = "async_max_audio_video_timestamp_diff", value = 0)
    NetStatsModel asyncMaxAudioVideoTimestampDiff(int value);

    @StatisticDefineInt(key = "async_audio_jitterbuffer_extra_delay", value = 0)
    NetStatsModel asyncAudioJitterbufferExtraDelay(int value);
}

/*
 * Declares the setters for the send-side section of the stats report; every setter takes an int
 * except one long. Method names and keys do not always match, so look for the annotation key in
 * the output, not a spelling of the method name.
 */
package com.netease.nrtc.monitor.statistics.report.model;

import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInt;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineLong;

/**
 * Per-sample send-side counters, written under "tx" in the stats report.
 * Each call stores its value under the annotated JSON key and returns the model for chaining.
 */
public interface MediaStatsModel {
    @StatisticDefineInt(key = "bw_max_kbps", value = 0)
    MediaStatsModel setBwMaxKbps(int value);

    @StatisticDefineInt(key = "send_buffer_time", value = 0)
    MediaStatsModel setSendBufferTime(int value);

    @StatisticDefineInt(key = "new_qos_mint_rtt", value = 0)
    MediaStatsModel setNewQosMintRtt(int value);

    @StatisticDefineInt(key = "high_res_video_stop", value = 0)
    MediaStatsModel setHighResVideoStop(int value);

    /**
     * videoCaptureFps writes under the short key v_cap_fps.
     */
    @StatisticDefineInt(key = "v_cap_fps", value = 0)
    MediaStatsModel videoCaptureFps(int value);

    @StatisticDefineInt(key = "audio_volume", value = 0)
    MediaStatsModel audioVolume(int value);

    @StatisticDefineInt(key = "audio_red_rate", value = 0)
    MediaStatsModel audioRedRate(int value);

    @StatisticDefineInt(key = "audio_capture_volume", value = 0)
    MediaStatsModel audioCaptureVolume(int value);

    @StatisticDefineInt(key = "video_queue_time", value = 0)
    MediaStatsModel setVideoQueueTime(int value);

    @StatisticDefineInt(key = "audio_queue_time", value = 0)
    MediaStatsModel setAudioQueueTime(int value);

    @StatisticDefineInt(key = "tx_jitter", value = 0)
    MediaStatsModel setTxJitter(int value);

    /**
     * setTxVideoLostRate writes v_lost, while its audio counterpart below uses the full key
     * tx_audio_lost_rate; renaming either method leaves its key unchanged.
     */
    @StatisticDefineInt(key = "v_lost", value = 0)
    MediaStatsModel setTxVideoLostRate(int value);

    @StatisticDefineInt(key = "tx_audio_lost_rate", value = 0)
    MediaStatsModel setTxAudioLostRate(int value);

    @StatisticDefineInt(key = "tx_rtt", value = 0)
    MediaStatsModel setTxRtt(int value);

    @StatisticDefineInt(key = "engine_av_async_time", value = 0)
    MediaStatsModel setEngineAVAsyncTime(int value);

    @StatisticDefineInt(key = "network_av_async_time", value = 0)
    MediaStatsModel setNetworkAVAsyncTime(int value);

    /**
     * audio_network_rate is the only long key in this model.
     */
    @StatisticDefineLong(key = "audio_network_rate", value = 0)
    MediaStatsModel audioNetworkRate(long value);

    @StatisticDefineInt(key = "audio_encoder_rate", value = 0)
    MediaStatsModel audioEncoderRate(int value);

    @StatisticDefineInt(key = "padding_send_bitrate", value = 0)
    MediaStatsModel paddingSendBitrate(int value);

    /**
     * CallStatsModel declares the same other_net_lib_version key through its own setter of the
     * same name; the two are separate methods on separate interfaces.
     */
    @StatisticDefineInt(key = "other_net_lib_version", value = 0)
    MediaStatsModel otherNetLibVersion(int value);

    @StatisticDefineInt(key = "tx_audio_packets_per_second", value = 0)
    MediaStatsModel setTxAudioPacketsPerSecond(int value);
}

package com.netease.nrtc.monitor.statistics.report.model;

import com.netease.nrtc.monitor.statistics.anno.StatisticDefineFloat;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInt;

/**
 * Per-sample call counters: CPU, audio device intervals and volume; written as arrays at the top of the stats report.
 * Each call stores its value under the annotated JSON key and returns the model for chaining.
 */
public interface CallStatsModel {
    /**
     * Only the two CPU ratios are floats; every other counter in this model is an int.
     */
    @StatisticDefineFloat(key = "system_cpu_ratio", value = 0)
    CallStatsModel setSystemCPURatio(float value);

    @StatisticDefineFloat(key = "app_cpu_ratio", value = 0)
    CallStatsModel setAppCPURatio(float value);

    @StatisticDefineInt(key = "audio_collect_interval", value = 0)
    CallStatsModel setAudioCollectInterval(int value);

    @StatisticDefineInt(key = "audio_playback_interval", value = 0)
    CallStatsModel setAudioPlaybackInterval(int value);

    @StatisticDefineInt(key = "sample_interval", value = 0)
    CallStatsModel setSampleInterval(int value);

    @StatisticDefineInt(key = "audio_playback_volume", value = 0)
    CallStatsModel setAudioPlaybackVolume(int value);

    /**
     * Lacks the set prefix but still writes its annotated key. MediaStatsModel writes the same key
     * under its own section.
     */
    @StatisticDefineInt(key = "other_net_lib_version", value = 0)
    CallStatsModel otherNetLibVersion(int value);
}

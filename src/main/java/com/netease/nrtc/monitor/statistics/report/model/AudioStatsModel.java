package com.netease.nrtc.monitor.statistics.report.model;

import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInt;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineLong;

/**
 * Per-sample audio receive order counters of one remote user, written under "rx"."audio".
 * Each call stores its value under the annotated JSON key and returns the model for chaining.
 */
public interface AudioStatsModel {
    /**
     * The report carries the annotated key, not the method name; renaming a method changes nothing
     * in the JSON, renaming a key does.
     */
    @StatisticDefineLong(key = "uid", value = 0)
    AudioStatsModel setUid(long value);

    @StatisticDefineInt(key = "dis_order_scale", value = 0)
    AudioStatsModel setDisOrderScale(int value);

    @StatisticDefineInt(key = "dis_order_count", value = 0)
    AudioStatsModel setDisOrderCount(int value);
}

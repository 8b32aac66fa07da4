/*
 * Declares, without implementing, the setters for the session-wide fields of the stats report.
 * Each method names its JSON key through an annotation whose kind matches the parameter: Long for
 * long, String for String, Int for int, Boolean for boolean, Float for float. The key string, not
 * the method name, is what appears in the output.
 */
package com.netease.nrtc.monitor.statistics.report.model;

import com.netease.nrtc.monitor.statistics.anno.StatisticDefineBoolean;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineFloat;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInt;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineLong;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineString;

/**
 * Session-wide values written once, flat, at the top of the stats report.
 * Each call stores its value under the annotated JSON key and returns the model for chaining.
 */
public interface CustomStatsModel {
    /**
     * Both uid and channel_id pair the Long annotation with a long parameter, so values wider than
     * 32 bits fit.
     */
    @StatisticDefineLong(key = "uid", value = 0)
    CustomStatsModel setUid(long value);

    @StatisticDefineLong(key = "channel_id", value = 0)
    CustomStatsModel setChannelId(long value);

    /**
     * String keys such as turn_ip and proxy_ip give an empty string as the annotation value, where
     * numeric keys give 0.
     */
    @StatisticDefineString(key = "turn_ip", value = "")
    CustomStatsModel setTurnIp(String value);

    @StatisticDefineString(key = "proxy_ip", value = "")
    CustomStatsModel setProxyIp(String value);

    @StatisticDefineInt(key = "audio_jb_strategy", value = 0)
    CustomStatsModel setAudioJBStrategy(int value);

    /**
     * The four gray scale settings are separate keys that differ only in the trailing digit; a
     * fifth would need its own method and key.
     */
    @StatisticDefineInt(key = "qos_gray_scale_type1", value = 0)
    CustomStatsModel setQosGrayScaleType1(int value);

    @StatisticDefineInt(key = "qos_gray_scale_type2", value = 0)
    CustomStatsModel setQosGrayScaleType2(int value);

    @StatisticDefineInt(key = "qos_gray_scale_type3", value = 0)
    CustomStatsModel setQosGrayScaleType3(int value);

    @StatisticDefineInt(key = "qos_gray_scale_type4", value = 0)
    CustomStatsModel setQosGrayScaleType4(int value);

    @StatisticDefineInt(key = "connect_state", value = 0)
    CustomStatsModel setConnectState(int value);

    @StatisticDefineString(key = "push_url", value = "")
    CustomStatsModel setPushUrl(String value);

    /**
     * peer_to_peer is the only boolean key here, with false as its annotation value.
     */
    @StatisticDefineBoolean(key = "peer_to_peer", value = false)
    CustomStatsModel setPeerToPeer(boolean value);

    @StatisticDefineInt(key = "apm_aec_delay", value = 0)
    CustomStatsModel setApmAecDelay(int value);

    /**
     * apm_aec_nonlinear is the only float key here, unlike its int apm_aec neighbours.
     */
    @StatisticDefineFloat(key = "apm_aec_nonlinear", value = 0)
    CustomStatsModel setApmAecNonlinear(float value);

    @StatisticDefineInt(key = "apm_aec_type", value = 0)
    CustomStatsModel setApmAecType(int value);

    @StatisticDefineInt(key = "apm_aec_compress_level", value = 0)
    CustomStatsModel setApmAecCompressLevel(int value);

    @StatisticDefineInt(key = "apm_ns_type", value = 0)
    CustomStatsModel setApmNsType(int value);

    @StatisticDefineInt(key = "apm_ns_level", value = 0)
    CustomStatsModel setApmNsLevel(int value);

    @StatisticDefineInt(key = "local_simulcast_model", value = 0)
    CustomStatsModel setLocalSimulcastModel(int value);

    @StatisticDefineString(key = "video_capture_name", value = "")
    CustomStatsModel setVideoCaptureName(String value);
}

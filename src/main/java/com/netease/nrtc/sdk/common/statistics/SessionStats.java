/*
 * Holds one sampling period's session statistics as public mutable fields: audio freeze, gap and
 * packet counts, per-second packet rates, bitrates, byte totals, CPU and memory readings, session
 * duration, and one SimulcastVideo entry per uplink video stream. fork builds an independent
 * snapshot by copying every scalar field and forking each SimulcastVideo, so a caller can keep the
 * copy while the original keeps being refilled. printStats writes the session-level lines through
 * an android.util.Printer and then hands the same printer to each SimulcastVideo. sessionState
 * holds one of the State codes, and isSessionStopped tests it against STOPPED.
 */
package com.netease.nrtc.sdk.common.statistics;

import android.util.Printer;

import java.util.ArrayList;

/**
 * 统计数据（注意：需要保证非SESSION_STOPPED状态，采样周期获取的统计数据有效）
 */
public class SessionStats {

    /**
     * Starts at RUNNING (0), so a freshly built object never reports stopped until STOPPED (2) is
     * assigned.
     */
    public int sessionState = State.RUNNING;
    public int audioFreeze;                                  // 音频卡顿次数
    public int audioGapPacket;                               // 音频丢包个数
    public int audioTotalPacket;                             // 数据包个数
    public int rxAudioPacketsPerSecond;                     // 每秒接收音频包数
    public int rxVideoPacketsPerSecond;                     // 每秒接收视频包数
    public int txAudioPacketsPerSecond;                     // 每秒发送音频包数
    public int txAudioEncodedBitrate;                       // 音频编码码率(kbps)
    public long txAudioSentBitrate;                           // 音频发送码率(kbps)
    public long rxBytes;                                    // 字节数
    public long txBytes;                                    // 字节数
    public long appCpuFreq;                                 // APP CPU频率
    /**
     * Still copied by fork and printed as app_cpu by printStats, so it keeps appearing in
     * snapshots and logs.
     */
    @Deprecated
    public int appCpuRate;                                  // APP CPU使用率（已废弃）
    public long appMemoryUse;                               // APP 内存占用大小
    public long sysMemoryAvailable;                         // 系统剩余内存大小
    public long sessionDuration;                            // 会话持续时间(ms)
    /**
     * Still copied by fork and printed as sys_cpu by printStats.
     */
    @Deprecated
    public int sysCpuRate;                                  // SYS CPU使用率（已废弃）
    /**
     * One entry per uplink stream; because SimulcastVideo equality uses only videoType, list
     * lookups such as contains or indexOf match entries by stream type alone.
     */
    public ArrayList<SimulcastVideo> simulcastVideos;        // 上行视频统计

    public SessionStats() {
        // The capacity of 3 is only a sizing hint, so the list starts empty and may grow past it;
        // creating it here keeps fork and printStats from meeting a null list on a new object.
        simulcastVideos = new ArrayList<>(3);
    }

    /**
     * 快照
     */
    public SessionStats fork() {
        // The new object already owns an empty list from its constructor, so the loop below
        // appends into it.
        SessionStats clone = new SessionStats();
        clone.sessionState = sessionState;
        clone.audioFreeze = audioFreeze;
        clone.audioGapPacket = audioGapPacket;
        clone.audioTotalPacket = audioTotalPacket;
        clone.rxAudioPacketsPerSecond = rxAudioPacketsPerSecond;
        clone.rxVideoPacketsPerSecond = rxVideoPacketsPerSecond;
        clone.txAudioPacketsPerSecond = txAudioPacketsPerSecond;
        clone.txAudioEncodedBitrate = txAudioEncodedBitrate;
        clone.txAudioSentBitrate = txAudioSentBitrate;
        clone.rxBytes = rxBytes;
        clone.txBytes = txBytes;
        clone.appCpuFreq = appCpuFreq;
        clone.appCpuRate = appCpuRate;
        clone.appMemoryUse = appMemoryUse;
        clone.sysMemoryAvailable = sysMemoryAvailable;
        clone.sessionDuration = sessionDuration;
        clone.sysCpuRate = sysCpuRate;
        // Each entry is forked instead of shared, so later updates to this object's entries never
        // reach the snapshot; list order is kept.
        for (SimulcastVideo item : simulcastVideos) {
            clone.simulcastVideos.add(item.fork());
        }
        return clone;
    }

    /**
     * 判断是否已经停止
     *
     * @return 是否停止
     */
    public boolean isSessionStopped() {
        return sessionState == State.STOPPED;
    }

    /**
     * 打印流媒体统计信息
     */
    public void printStats(Printer printer) {
        // The unit labels in these lines, such as kbps, khz and mb, are text only; printStats
        // prints the raw field values with no conversion.
        printer.println(String.format("a_freezed:%s, a_gap:%s, a_packet:%s, rx:%s bytes, tx:%s bytes",
            audioFreeze, audioGapPacket, audioTotalPacket, rxBytes, txBytes));
        printer.println(String.format("rx_a_pps:%s, tx_a_pps:%s, tx_a_enc_rate:%s kbps, tx_a_sen_rate:%s kbps",
            rxAudioPacketsPerSecond, txAudioPacketsPerSecond, txAudioEncodedBitrate, txAudioSentBitrate));
        printer.println(String.format("rx_v_pps:%s", rxVideoPacketsPerSecond));
        printer.println(String.format("duration:%s ms, sys_cpu:%s, app_cpu:%s, cpu_freq:%s khz, app_mem:%s mb, mem_available:%s mb",
            sessionDuration, sysCpuRate, appCpuRate, appCpuFreq, appMemoryUse, sysMemoryAvailable));
        // Stream lines follow the four session lines, one per entry in list order.
        for (SimulcastVideo item : simulcastVideos) {
            item.printStats(printer);
        }
    }

    /**
     * session状态
     */
    public interface State {

        /**
         * 通话中，首次连接中
         */
        int RUNNING = 0;

        /**
         * 正在挂断
         */
        int SELF_LEAVING = 1;

        /**
         * 会话已经结束
         */
        int STOPPED = 2;

    }

    /**
     * 上行视频统计
     */
    public static class SimulcastVideo {

        /**
         * The only field used by equals and hashCode, so it acts as the entry's identity key.
         */
        public int videoType;                       // 视频流类型
        public int txVideoPacketsPerSecond;         // 发送视频包数(个/秒)
        public int txVideoEncodedBitrate;           // 编码码率（kbps）
        public long txVideoSentBitrate;             // 发送码率（kbps）
        public int txVideoSkipFrameRate;            // 跳画面率
        public int txVideoEncodedFrameRate;         // 编码帧率
        public int txVideoEncodedForceIFrame;       // 强制I帧请求数
        public int txVideoEncodedGop;               // GOP
        public int txVideoHwFallback;               // 硬件编码回退次数
        public int txVideoEncodeUsage;              // 编码使用率
        public int txVideoCodec;                    // 编码格式

        public SimulcastVideo() {
        }

        public SimulcastVideo(int videoType) {
            this.videoType = videoType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // The exact class comparison means an instance of a subclass never equals a plain
            // SimulcastVideo, even with the same videoType.
            if (o == null || getClass() != o.getClass()) return false;

            SimulcastVideo that = (SimulcastVideo) o;
            // Counters are ignored, so two entries of the same type with different rates are
            // equal.
            return videoType == that.videoType;
        }

        /**
         * Copies all eleven fields into a fresh object; the fields are all primitives, so the copy
         * shares nothing with the original.
         */
        public SimulcastVideo fork() {
            SimulcastVideo clone = new SimulcastVideo();
            clone.videoType = videoType;
            clone.txVideoPacketsPerSecond = txVideoPacketsPerSecond;
            clone.txVideoEncodedBitrate = txVideoEncodedBitrate;
            clone.txVideoSentBitrate = txVideoSentBitrate;
            clone.txVideoSkipFrameRate = txVideoSkipFrameRate;
            clone.txVideoEncodedFrameRate = txVideoEncodedFrameRate;
            clone.txVideoEncodedForceIFrame = txVideoEncodedForceIFrame;
            clone.txVideoEncodedGop = txVideoEncodedGop;
            clone.txVideoHwFallback = txVideoHwFallback;
            clone.txVideoEncodeUsage = txVideoEncodeUsage;
            clone.txVideoCodec = txVideoCodec;
            return clone;
        }

        @Override
        public int hashCode() {
            // Returning videoType directly keeps hashCode consistent with equals, which also
            // compares only videoType.
            return videoType;
        }

        public void printStats(Printer printer) {
            // Prints only the type, packet rate and the two bitrates; the frame, GOP, fallback,
            // usage and codec counters are left out.
            printer.println(String.format("tv_v_type:%s, tx_v_pps:%s, tx_v_enc_rate:%s kbps, tx_v_sen_rate:%s kbps",
                videoType, txVideoPacketsPerSecond, txVideoEncodedBitrate, txVideoSentBitrate));
        }

        @Override
        public String toString() {
            // Lists nine fields; txVideoEncodeUsage and txVideoCodec do not appear.
            return "SimulcastVideo{" +
                    "videoType=" + videoType +
                    ", pps=" + txVideoPacketsPerSecond +
                    ", enc_rate=" + txVideoEncodedBitrate +
                    ", sen_rate=" + txVideoSentBitrate +
                    ", skip=" + txVideoSkipFrameRate +
                    ", enc_fps=" + txVideoEncodedFrameRate +
                    ", force_i=" + txVideoEncodedForceIFrame +
                    ", gop=" + txVideoEncodedGop +
                    ", fallback=" + txVideoHwFallback +
                    '}';
        }
    }

}

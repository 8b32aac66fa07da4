/*
 * Collects send-side network figures for one report: session-wide values such as round-trip time,
 * loss rates, jitter, pacer delays and bitrates, plus per-layer video figures kept in a sparse
 * array of LayerStats keyed by layer number. Native code takes an instance from obtain and writes
 * it through the setters, where the layered ones take the layer number first. Readers query with
 * the same layer numbers, and recycle then returns the object to a pool of at most two soft
 * references guarded by one lock. Every layer access goes through getLayer, which creates a zeroed
 * entry the first time a number is used.
 */
package com.netease.nrtc.stats;

import android.util.SparseArray;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * 发送网络统计信息
 */
@Keep
public final class NetStatInfo {

    /**
     * Shared by obtain and recycle and only touched while holding lock; the size check in recycle
     * keeps it at two entries or fewer.
     */
    private static Queue<SoftReference<NetStatInfo>> pool = new ArrayDeque<>(2);
    /**
     * Private monitor for the pool, so outside code that synchronizes on the class object cannot
     * block obtain or recycle.
     */
    private static final Object lock = new Object();

    private int rtt;
    private int audioLostRate;
    private int videoLossRate;
    private int jitter;
    private int otherVersion;
    private int aRedRate;
    /**
     * The two bitrate fields are long, unlike the other session-wide figures, matching the long
     * parameters of their setters and the results of their getters.
     */
    private long audioSendBitrateKbps;
    private long paddingSendBitrateKbps;
    private int videoArqPkts;
    private int videoTotalPtks;
    private int videoMaxRespondPkts;
    private int audioArqPkts;
    private int audioTotalPtks;
    private int audioMaxRespondPkts;
    private int bwMaxKbps;
    private int sendBufferTimeMs;
    private int newQosMinRttMs;
    private int videoPacerDelay = 0;
    private int audioPacerDelay = 0;

    private int highResVideoCutoff = 0;
    private int simulcastStreamMode = 0;
    private int engineAVAsyncTime = 0;
    private int networkAVAsyncTime = 0;

    /**
     * Per-layer video figures keyed by layer number, sized for three layers at first but able to
     * grow; getLayer adds entries and none are removed, so a reused instance keeps the layer keys
     * of earlier uses with their values zeroed.
     */
    private SparseArray<LayerStats> layerStats = new SparseArray<>(3);

    private NetStatInfo() {

    }

    /**
     * 复位
     */
    private void reset() {
        // Each scalar field goes back to 0, so nothing from the previous holder survives into the
        // next report.
        rtt = 0;
        audioLostRate = 0;
        videoLossRate = 0;
        jitter = 0;
        audioSendBitrateKbps = 0;
        paddingSendBitrateKbps = 0;
        otherVersion = 0;
        aRedRate = 0;

        videoTotalPtks = 0;
        videoArqPkts = 0;
        videoMaxRespondPkts = 0;
        audioTotalPtks = 0;
        audioArqPkts = 0;
        audioMaxRespondPkts = 0;
        bwMaxKbps = 0;
        sendBufferTimeMs = 0;
        newQosMinRttMs = 0;
        videoPacerDelay = 0;
        audioPacerDelay = 0;
        highResVideoCutoff = 0;
        simulcastStreamMode = 0;
        engineAVAsyncTime = 0;
        networkAVAsyncTime = 0;
        // Layer entries are zeroed in place rather than removed from the map, so the LayerStats
        // objects are reused across reports; after layers 0 and 1 were written in one use, the
        // next obtain returns an object whose layers 0 and 1 both read 0.
        final int N = layerStats.size();
        for (int i = 0; i < N; i++) {
            LayerStats layer = layerStats.valueAt(i);
            layer.reset();
        }
    }

    @CalledByNative
    @Keep
    public static NetStatInfo obtain() {
        // Both obtain and recycle hold lock, so the size check and the poll below see the same
        // pool state.
        synchronized (lock) {
            NetStatInfo res = null;
            if (pool.size() > 0) {
                // poll cannot return null here because size was positive under the lock, but get
                // can, once the collector has cleared the soft reference.
                res = pool.poll().get();
            }
            if (res == null) {
                res = new NetStatInfo();
            }
            // Reset happens on the way out, not on recycle, so the values the last holder left
            // behind are cleared before reuse.
            res.reset();
            return res;
        }
    }

    /**
     * 往返时间
     *
     * @return int
     */
    public final int getRtt() {
        return rtt;
    }

    /**
     * video send bitrate
     *
     * @return long
     */
    public final long getVideoSendBitrateKbps(int layerNum) {
        // Reading a layer that was never written still goes through getLayer, which adds an empty
        // entry for it; getVideoSendBitrateKbps(5) on a fresh object returns 0 and leaves layer 5
        // in the map.
        LayerStats layer = getLayer(layerNum);
        return layer.videoSendBitrateKbps;
    }

    /**
     * audio丢包率
     *
     * @return int
     */
    public final int getAudioLostRate() {
        return audioLostRate;
    }

    /**
     * video pframek
     *
     * @return long
     */
    public final long getVideoPFrameK(int layerNum) {
        // This getter uses the same lazy lookup as the other layered getters: an unknown layer
        // number yields 0 and creates the entry.
        LayerStats layer = getLayer(layerNum);
        return layer.videoPFrameK;
    }

    /**
     * video丢包率
     *
     * @return int
     */
    public final int getVideoLossRate() {
        return videoLossRate;
    }

    /**
     * video pframen
     *
     * @return long
     */
    public final long getVideoPFrameN(int layerNum) {
        LayerStats layer = getLayer(layerNum);
        return layer.videoPFrameN;
    }

    /**
     * 发送抖动（单位ms）
     *
     * @return int
     */
    public final int getJitter() {
        return jitter;
    }

    /**
     * video redundancy Rate
     *
     * @return int
     */
    public final int getVideoRedundancyRate(int layerNum) {
        LayerStats layer = getLayer(layerNum);
        return layer.videoRedundancyRate;
    }

    /**
     * audio send bitrate
     *
     * @return long
     */
    public final long getAudioSendBitrateKbps() {
        return audioSendBitrateKbps;
    }

    /**
     * video drop frame num
     *
     * @return int
     */
    public final int getVideoDropFrameNum(int layerNum) {
        LayerStats layer = getLayer(layerNum);
        return layer.videoDropFrameNum;
    }

    /**
     * padding send bitrate
     *
     * @return long
     */
    public final long getPaddingSendBitrateKbps() {
        return paddingSendBitrateKbps;
    }

    /**
     * video i frame num
     *
     * @return int
     */
    public final int getVideoIFrameNum(int layerNum) {
        LayerStats layer = getLayer(layerNum);
        return layer.videoIFrameNum;
    }

    /**
     * other version
     *
     * @return int
     */
    public final int getOtherVersion() {
        return otherVersion;
    }

    /**
     * video long jump flag
     *
     * @return int
     */
    public final int getVideoLongJumpFlag(int layerNum) {
        LayerStats layer = getLayer(layerNum);
        return layer.videoLongJumpFlag;
    }

    /**
     * 音频red比率
     *
     * @return int (%)
     */
    public final int getARedRate() {
        return aRedRate;
    }

    /**
     * 平均qp
     *
     * @return int
     */
    public final int getAvgQp(int layerNum) {
        LayerStats layer = getLayer(layerNum);
        return layer.avgQp;
    }

    /**
     * 发送端最大带宽
     *
     * @return int(kbps)
     */
    public final int getBwMaxKbps() {
        return bwMaxKbps;
    }

    /**
     * video frame K_min
     *
     * @return int
     */
    public final int getVideoFrameKMin(int layerNum) {
        LayerStats layer = getLayer(layerNum);
        return layer.videoFrameKMin;
    }

    /**
     * 发送端缓存时长
     * 单位ms
     *
     * @return int
     */
    public final int getSendBufferTimeMs() {
        return sendBufferTimeMs;
    }

    /**
     * video remote bandwidth limit
     *
     * @return int
     */
    public final int getVideoRemoteBandwidthLimit(int layerNum) {
        // Because every layered getter shares this pattern, a reader that polls layers 0 to 2 on a
        // fresh object leaves three zeroed entries behind.
        LayerStats layer = getLayer(layerNum);
        return layer.videoRemoteBandwidthLimit;
    }

    public final int getNewQosMinRttMs() {
        return newQosMinRttMs;
    }

    /**
     * avg encode usage
     *
     * @return int
     */
    public final int getAvgEncodeUsage(int layerNum) {
        LayerStats layer = getLayer(layerNum);
        return layer.avgEncodeUsage;
    }

    /**
     * video pacer delay
     *
     * @return int
     */
    public final int getVideoPacerDelay() {
        return videoPacerDelay;
    }

    /**
     * avg jump frame rate
     *
     * @return int
     */
    public final int getAvgJumpFrameRate(int layerNum) {
        LayerStats layer = getLayer(layerNum);
        return layer.avgJumpFrameRate;
    }

    /**
     * audio pacer delay
     *
     * @return int
     */
    public final int getAudioPacerDelay() {
        return audioPacerDelay;
    }

    /**
     * avg over frame rate
     *
     * @return int
     */
    public final int getAvgOverFrameRate(int layerNum) {
        LayerStats layer = getLayer(layerNum);
        return layer.avgOverFrameRate;
    }

    /**
     * high res video cutoff
     *
     * @return int
     */
    public final int getHighResVideoCutoff() {
        return highResVideoCutoff;
    }

    public final int getSimulcastStreamMode() {
        return simulcastStreamMode;
    }

    public final int getEngineAVAsyncTime() {
        return engineAVAsyncTime;
    }

    public final int getNetworkAVAsyncTime() {
        return networkAVAsyncTime;
    }

    /**
     * 回收到pool
     */
    @CalledByNative
    @Keep
    public final void recycle() {
        // Only two objects are retained, and a third recycled while two are queued is dropped. The
        // object is queued as is, and its figures stay readable by anyone still holding it until
        // the next obtain resets it.
        synchronized (lock) {
            if (pool.size() < 2) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    /**
     * Session-wide setters store the value as given, with no range or unit checks; the value lasts
     * until the next reset in obtain.
     */
    @CalledByNative
    @Keep
    public final void setAudioArqPkts(int audioArqPkts) {
        this.audioArqPkts = audioArqPkts;
    }

    @CalledByNative
    @Keep
    public final void setAudioLostRate(int audioLostRate) {
        this.audioLostRate = audioLostRate;
    }

    @CalledByNative
    @Keep
    public final void setAudioMaxRespondPkts(int audioMaxRespondPkts) {
        this.audioMaxRespondPkts = audioMaxRespondPkts;
    }

    @CalledByNative
    @Keep
    public final void setAudioPacerDelay(int audioPacerDelay) {
        this.audioPacerDelay = audioPacerDelay;
    }

    @CalledByNative
    @Keep
    public final void setAudioSendBitrateKbps(long audioSendBitrateKbps) {
        this.audioSendBitrateKbps = audioSendBitrateKbps;
    }

    @CalledByNative
    @Keep
    public final void setAudioTotalPtks(int audioTotalPtks) {
        this.audioTotalPtks = audioTotalPtks;
    }

    /**
     * Layered setters address a LayerStats by number through getLayer, creating it when absent;
     * setAvgEncodeUsage(2, 40) on a fresh object adds layer 2 with avgEncodeUsage 40 and all its
     * other figures at 0.
     */
    @CalledByNative
    @Keep
    public final void setAvgEncodeUsage(int layer, int avgEncodeUsage) {
        LayerStats layerStat = getLayer(layer);
        layerStat.avgEncodeUsage = avgEncodeUsage;
    }

    @CalledByNative
    @Keep
    public final void setAvgJumpFrameRate(int layer, int avgJumpFrameRate) {
        LayerStats layerStat = getLayer(layer);
        layerStat.avgJumpFrameRate = avgJumpFrameRate;
    }

    @CalledByNative
    @Keep
    public final void setAvgOverFrameRate(int layer, int avgOverFrameRate) {
        LayerStats layerStat = getLayer(layer);
        layerStat.avgOverFrameRate = avgOverFrameRate;
    }

    @CalledByNative
    @Keep
    public final void setAvgQp(int layer, int avgQp) {
        LayerStats layerStat = getLayer(layer);
        layerStat.avgQp = avgQp;
    }

    @CalledByNative
    @Keep
    public final void setBwMaxKbps(int bwMaxKbps) {
        this.bwMaxKbps = bwMaxKbps;
    }

    @CalledByNative
    @Keep
    public final void setEngineAVAsyncTime(int engineAVAsyncTime) {
        this.engineAVAsyncTime = engineAVAsyncTime;
    }

    @CalledByNative
    @Keep
    public final void setHighResVideoCutoff(int highResVideoCutoff) {
        this.highResVideoCutoff = highResVideoCutoff;
    }

    @CalledByNative
    @Keep
    public final void setJitter(int jitter) {
        this.jitter = jitter;
    }

    @CalledByNative
    @Keep
    public final void setNetworkAVAsyncTime(int networkAVAsyncTime) {
        this.networkAVAsyncTime = networkAVAsyncTime;
    }

    @CalledByNative
    @Keep
    public final void setNewQosMinRttMs(int newQosMinRttMs) {
        this.newQosMinRttMs = newQosMinRttMs;
    }

    @CalledByNative
    @Keep
    public final void setOtherVersion(int otherVersion) {
        this.otherVersion = otherVersion;
    }

    @CalledByNative
    @Keep
    public final void setPaddingSendBitrateKbps(long paddingSendBitrateKbps) {
        this.paddingSendBitrateKbps = paddingSendBitrateKbps;
    }

    @CalledByNative
    @Keep
    public final void setRtt(int rtt) {
        this.rtt = rtt;
    }

    @CalledByNative
    @Keep
    public final void setSendBufferTimeMs(int sendBufferTimeMs) {
        this.sendBufferTimeMs = sendBufferTimeMs;
    }

    @CalledByNative
    @Keep
    public final void setSimulcastStreamMode(int simulcastStreamMode) {
        this.simulcastStreamMode = simulcastStreamMode;
    }

    @CalledByNative
    @Keep
    public final void setVideoArqPkts(int videoArqPkts) {
        this.videoArqPkts = videoArqPkts;
    }

    @CalledByNative
    @Keep
    public final void setVideoDropFrameNum(int layer, int videoDropFrameNum) {
        LayerStats layerStat = getLayer(layer);
        layerStat.videoDropFrameNum = videoDropFrameNum;
    }

    @CalledByNative
    @Keep
    public final void setVideoFrameKMin(int layer, int videoFrameK_min) {
        // The parameter name differs from the field, but the value lands in videoFrameKMin, which
        // getVideoFrameKMin reads.
        LayerStats layerStat = getLayer(layer);
        layerStat.videoFrameKMin = videoFrameK_min;
    }

    @CalledByNative
    @Keep
    public final void setVideoIFrameNum(int layer, int videoIFrameNum) {
        LayerStats layerStat = getLayer(layer);
        layerStat.videoIFrameNum = videoIFrameNum;
    }

    @CalledByNative
    @Keep
    public final void setVideoLongJumpFlag(int layer, int videoLongJumpFlag) {
        LayerStats layerStat = getLayer(layer);
        layerStat.videoLongJumpFlag = videoLongJumpFlag;
    }

    /**
     * Stores into videoLossRate, the field that getVideoLossRate returns, even though this
     * setter's name says Lost.
     */
    @CalledByNative
    @Keep
    public final void setVideoLostRate(int videoLossRate) {
        this.videoLossRate = videoLossRate;
    }

    @CalledByNative
    @Keep
    public final void setVideoMaxRespondPkts(int videoMaxRespondPkts) {
        this.videoMaxRespondPkts = videoMaxRespondPkts;
    }

    @CalledByNative
    @Keep
    public final void setVideoPFrameK(int layer, long videoPFrameK) {
        LayerStats layerStat = getLayer(layer);
        layerStat.videoPFrameK = videoPFrameK;
    }

    @CalledByNative
    @Keep
    public final void setVideoPFrameN(int layer, long videoPFrameN) {
        LayerStats layerStat = getLayer(layer);
        layerStat.videoPFrameN = videoPFrameN;
    }

    @CalledByNative
    @Keep
    public final void setVideoPacerDelay(int videoPacerDelay) {
        this.videoPacerDelay = videoPacerDelay;
    }

    @CalledByNative
    @Keep
    public final void setVideoRedundancyRate(int layer, int videoRedundancyRate) {
        LayerStats layerStat = getLayer(layer);
        layerStat.videoRedundancyRate = videoRedundancyRate;
    }

    @CalledByNative
    @Keep
    public final void setVideoRemoteBandwidthLimit(int layer, int videoRemoteBandwidthLimit) {
        LayerStats layerStat = getLayer(layer);
        layerStat.videoRemoteBandwidthLimit = videoRemoteBandwidthLimit;
    }

    @CalledByNative
    @Keep
    public final void setVideoSendBitrateKbps(int layer, long videoSendBitrateKbps) {
        LayerStats layerStat = getLayer(layer);
        layerStat.videoSendBitrateKbps = videoSendBitrateKbps;
    }

    @CalledByNative
    @Keep
    public final void setVideoTotalPtks(int videoTotalPtks) {
        this.videoTotalPtks = videoTotalPtks;
    }

    @CalledByNative
    @Keep
    public final void setaRedRate(int aRedRate) {
        this.aRedRate = aRedRate;
    }

    private LayerStats getLayer(int layer) {
        // Lookup is by key, not by index, so layer numbers need not be contiguous: writing layers
        // 0 and 4 gives a map of two entries, not five.
        LayerStats layerStat = layerStats.get(layer);
        // A missing layer gets a fresh zeroed LayerStats stored under that number, so callers do
        // not see null, and every read and write of one number reaches the same object.
        if (layerStat == null) {
            layerStat = new LayerStats();
            layerStats.put(layer, layerStat);
        }
        return layerStat;
    }

    /**
     * Declared as an inner class rather than a static one, so each entry holds a reference to its
     * NetStatInfo; the outer class can still call the private constructor because an enclosing
     * class may reach a nested class's private members.
     */
    class LayerStats {

        long videoSendBitrateKbps = 0;
        long videoPFrameK = 0;
        long videoPFrameN = 0;

        int videoRedundancyRate = 0;
        int videoDropFrameNum = 0;
        int videoIFrameNum = 0;
        int avgQp = 0;
        int videoLongJumpFlag = 0;
        int videoFrameKMin = 0;
        int videoRemoteBandwidthLimit = 0;
        int avgEncodeUsage = 0;
        int avgJumpFrameRate = 0;
        int avgOverFrameRate = 0;

        private LayerStats() {

        }

        /**
         * Called from the outer reset for every stored layer; it zeroes all thirteen figures,
         * matching the fields' initial values, so a reset entry reads the same as a new one.
         */
        public void reset() {
            videoSendBitrateKbps = 0;
            videoPFrameK = 0;
            videoPFrameN = 0;

            avgQp = 0;
            videoRedundancyRate = 0;
            videoDropFrameNum = 0;
            videoIFrameNum = 0;
            videoLongJumpFlag = 0;
            videoFrameKMin = 0;
            videoRemoteBandwidthLimit = 0;
            avgEncodeUsage = 0;
            avgJumpFrameRate = 0;
            avgOverFrameRate = 0;
        }
    }
}

/*
 * Holds one report of downlink audio receive figures: volume, packet counts by outcome, freeze and
 * stuck measures, and jitter-buffer state such as buffered size, output frame-type counts and
 * buffer delay. Instances are pooled through at most two soft references: obtain reuses or
 * allocates an instance and resets it, the setters marked @CalledByNative fill the values, the
 * getters read them, and recycle returns the object. stuckTimeInterval starts at -1 rather than 0.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

/*
 * 音频下行信息统计
 */

@Keep
public final class AudioRxInfo {
    /**
     * Soft references let the collector reclaim idle pooled objects; recycle enforces the
     * two-entry cap.
     */
    private static Queue pool = new ArrayDeque<>(2);
    /**
     * obtain and recycle share this monitor, because ArrayDeque itself is unsynchronized.
     */
    private static final Object poolLock = new Object();
    @CalledByNative
    @Keep
    public static AudioRxInfo obtain() {
        synchronized (poolLock) {
            AudioRxInfo info = null;
            if (pool.size() > 0) {
                SoftReference<AudioRxInfo> reference = (SoftReference<AudioRxInfo>)pool.poll();
                // get returns null once the referent has been collected, so the next check
                // allocates a new object instead.
                info = reference.get();
            }
            if (info == null) {
                info = new AudioRxInfo();
            }
            // Reset applies to new and reused instances alike before the object is handed out.
            info.reset();
            return info;
        }
    }

    private int volume;
    private long gapPacketCount;            // Live    // 丢包率
    private long normalPacketCount;         // Live    // 正常接收包
    private long plcPacketCount;            // Live    // plc总包数量
    private long outdataPacketCount;        // Live    // Outdata总包数量
    private long freezeSessionRate;          // 卡住时长 / 通话时长

    /**
     * Both construction and reset set this to -1, so getStuckTimeInterval yields -1 until
     * setStuckTimeInterval stores a report value; every other field starts at 0.
     */
    private long stuckTimeInterval = -1;     // Live    // 卡顿时长比
    private long jbFrameListSize;            // JB中缓存包数
    private long jbFrameListEffSize;         // JB中缓存时长
    private long jbFrameListEffSize95;       // JB中95帧缓存时长
    private long jbLoss400;
    private long jbPrefetch;
    private long jbEffLevel;
    private long jbNormal;          // 当前输出帧类型
    private long jbPlc;          // 当前输出帧类型
    private long jbCng;          // 当前输出帧类型
    private long jbBlank;          // 当前输出帧类型
    private long jbFec;          // 当前输出帧类型
    private long jbMiss;          // 当前输出帧类型
    private long jbBuffering;          // 当前输出帧类型
    private long jbBufferEmpty;          // 当前输出帧类型
    private long jbBufferDelay;
    /**
     * Apart from volume, this is the only int field; its getter returns int while every other
     * jitter-buffer getter returns long.
     */
    private int jbPutInPktNum;

    /**
     * Private so that instances are created only through obtain.
     */
    private AudioRxInfo() {

    }

    // jbFrameListEffSize95 and jbLoss400 are not reset
    private void reset() {
        volume = 0;
        this.gapPacketCount = 0;
        this.normalPacketCount = 0;
        this.plcPacketCount = 0;
        this.outdataPacketCount = 0;
        this.freezeSessionRate = 0;
        this.stuckTimeInterval = -1;
        this.jbFrameListSize = 0;
        this.jbFrameListEffSize = 0;
        this.jbPrefetch = 0;
        this.jbEffLevel = 0;
        this.jbNormal = 0;
        this.jbPlc = 0;
        this.jbCng = 0;
        this.jbBlank = 0;
        this.jbFec = 0;
        this.jbMiss = 0;
        this.jbBuffering = 0;
        this.jbBufferEmpty = 0;
        this.jbBufferDelay = 0;
        this.jbPutInPktNum = 0;
    }

    public long getGapPacketCount() {
        return gapPacketCount;
    }

    public long getNormalPacketCount() {
        return normalPacketCount;
    }

    public long getPlcPacketCount() {
        return plcPacketCount;
    }

    public long getOutdataPacketCount() {
        return outdataPacketCount;
    }

    public long getFreezeSessionRate() {
        return freezeSessionRate;
    }

    /**
     * Returns -1 rather than 0 when no value has been set for this report.
     */
    public long getStuckTimeInterval() {
        return stuckTimeInterval;
    }

    /**
     * This getter and getJbLoss400 can return a value from an earlier use of the same pooled
     * object, because reset leaves both fields as they are.
     */
    public long getJbFrameListEffSize95() {
        return jbFrameListEffSize95;
    }

    public long getJbLoss400() {
        return jbLoss400;
    }

    public long getJbFrameListSize() {
        return jbFrameListSize;
    }

    public long getJbFrameListEffSize() {
        return jbFrameListEffSize;
    }

    public long getJbEffLevel() {
        return jbEffLevel;
    }

    public long getJbNormal() {
        return jbNormal;
    }

    public long getJbPlc() {
        return jbPlc;
    }

    public long getJbCng() {
        return jbCng;
    }

    public long getJbBlank() {
        return jbBlank;
    }

    public long getJbFec() {
        return jbFec;
    }

    public long getJbMiss() {
        return jbMiss;
    }

    public long getJbBufferDelay() {
        return jbBufferDelay;
    }

    public int getJbPutInPktNum() {
        return jbPutInPktNum;
    }

    @CalledByNative
    @Keep
    public void recycle() {
        synchronized (poolLock) {
            // If two entries are already queued, this object is not pooled and is left for
            // collection. The caller must not use it after recycle, because obtain may reset it
            // and hand it out again.
            if (pool.size() < 2) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    /**
     * The setters below store values as given; none clamps or validates, and each overwrites the
     * previous value.
     */
    @CalledByNative
    @Keep
    public void setVolume(int volume) {
        this.volume = volume;
    }

    @CalledByNative
    @Keep
    public void setGapPacketCount(long gapPacketCount) {
        this.gapPacketCount = gapPacketCount;
    }

    @CalledByNative
    @Keep
    public void setNormalPacketCount(long normalPacketCount) {
        this.normalPacketCount = normalPacketCount;
    }

    @CalledByNative
    @Keep
    public void setPlcPacketCount(long plcPacketCount) {
        this.plcPacketCount = plcPacketCount;
    }

    @CalledByNative
    @Keep
    public void setOutdataPacketCount(long outdataPacketCount) {
        this.outdataPacketCount = outdataPacketCount;
    }

    @CalledByNative
    @Keep
    public void setFreezeSessionRate(long freezeSessionRate) {
        this.freezeSessionRate = freezeSessionRate;
    }

    @CalledByNative
    @Keep
    public void setStuckTimeInterval(long stuckTimeInterval) {
        this.stuckTimeInterval = stuckTimeInterval;
    }

    @CalledByNative
    @Keep
    public void setJbFrameListSize(long jbFrameListSize) {
        this.jbFrameListSize = jbFrameListSize;
    }

    @CalledByNative
    @Keep
    public void setJbFrameListEffSize(long jbFrameListEffSize) {
        this.jbFrameListEffSize = jbFrameListEffSize;
    }

    @CalledByNative
    @Keep
    public void setJbFrameListEffSize95(long jbFrameListEffSize95) {
        this.jbFrameListEffSize95 = jbFrameListEffSize95;
    }

    @CalledByNative
    @Keep
    public void setJbLoss400(long jbLoss400) {
        this.jbLoss400 = jbLoss400;
    }

    @CalledByNative
    @Keep
    public void setJbPrefetch(long jbPrefetch) {
        this.jbPrefetch = jbPrefetch;
    }

    @CalledByNative
    @Keep
    public void setJbEffLevel(long jbEffLevel) {
        this.jbEffLevel = jbEffLevel;
    }

    @CalledByNative
    @Keep
    public void setJbNormal(long jbNormal) {
        this.jbNormal = jbNormal;
    }

    @CalledByNative
    @Keep
    public void setJbPlc(long jbPlc) {
        this.jbPlc = jbPlc;
    }

    @CalledByNative
    @Keep
    public void setJbCng(long jbCng) {
        this.jbCng = jbCng;
    }

    @CalledByNative
    @Keep
    public void setJbBlank(long jbBlank) {
        this.jbBlank = jbBlank;
    }

    @CalledByNative
    @Keep
    public void setJbFec(long jbFec) {
        this.jbFec = jbFec;
    }

    @CalledByNative
    @Keep
    public void setJbMiss(long jbMiss) {
        this.jbMiss = jbMiss;
    }

    @CalledByNative
    @Keep
    public void setJbBuffering(long jbBuffering) {
        this.jbBuffering = jbBuffering;
    }

    @CalledByNative
    @Keep
    public void setJbBufferEmpty(long jbBufferEmpty) {
        this.jbBufferEmpty = jbBufferEmpty;
    }

    @CalledByNative
    @Keep
    public void setJbBufferDelay(long jbBufferDelay) {
        this.jbBufferDelay = jbBufferDelay;
    }

    /**
     * Takes an int to match the field type, while the other jitter-buffer setters take long.
     */
    @CalledByNative
    @Keep
    public void setJbPutInPktNum(int jbPutInPktNum) {
        this.jbPutInPktNum = jbPutInPktNum;
    }
}

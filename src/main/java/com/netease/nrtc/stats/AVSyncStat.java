/*
 * Holds one report of audio/video sync figures in fifteen long fields and recycles instances
 * through a small static pool. obtain takes a pooled instance if its soft reference still holds
 * one, otherwise it allocates, and it resets every field to zero before returning. The setters
 * marked @CalledByNative then fill the fields, and recycle hands the object back to the pool.
 * copyFrom transfers the counters of one report into another. Every access to the pool is
 * serialized on poolLock.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

/*
 * 音视频同步调试信息
 */
@Keep
public class AVSyncStat {

    /**
     * Holds SoftReference wrappers, not bare objects, so the garbage collector may clear a pooled
     * instance under memory pressure. recycle caps the pool at two entries; the constructor
     * argument is only an initial capacity.
     */
    private static Queue pool = new ArrayDeque<>(2);
    /**
     * ArrayDeque is not thread-safe, and every read and write of pool in this class happens inside
     * synchronized (poolLock).
     */
    private static final Object poolLock = new Object();

    @CalledByNative
    @Keep
    public static AVSyncStat obtain() {
        // The size check keeps poll from running on an empty deque, where it would return null and
        // the get call below would throw.
        synchronized (poolLock) {
            AVSyncStat stat = null;
            if (pool.size() > 0) {
                SoftReference<AVSyncStat> reference = (SoftReference<AVSyncStat>)pool.poll();
                // get returns null if the collector already cleared the referent, and the next
                // check treats that the same as an empty pool. Example: the pool holds one
                // reference whose object was collected; poll removes it, get yields null, and a
                // new AVSyncStat is created.
                stat = reference.get();
            }
            if (stat == null) {
                stat = new AVSyncStat();
            }
            // Reset runs for new and reused objects alike, so callers never see values left from
            // an earlier report.
            stat.reset();
            return stat;
        }
    }

    /**
     * syncDelay and decodeDelay are written only by reset, setSyncDelay and setDecodeDelay, and
     * copyFrom leaves them out.
     */
    private long syncDelay;
    private long decodeDelay;
    private long maxVideoAudioTimestampDiff;
    private long maxAudioVideoTimestampDiff;
    private long audioJitterbufferExtraDelay;
    private long videoAccelerateFastNum;
    private long videoAccelerateMediumNum;
    private long videoAccelerateSlowNum;
    private long videoDecelerateFastNum;
    private long videoDecelerateMediumNum;
    private long videoDecelerateSlowNum;
    private long audioAccelerateNum;
    private long audioDecelerateNum;
    private long decodeOnlyFrames;
    private long totalDecodeOnlyFrames;

    /**
     * Private so that instances come only from obtain, which always hands them out in the reset
     * state.
     */
    private AVSyncStat() {}

    private void reset() {
        syncDelay = 0;
        decodeDelay = 0;
        maxVideoAudioTimestampDiff = 0;
        maxAudioVideoTimestampDiff = 0;
        audioJitterbufferExtraDelay = 0;
        videoAccelerateFastNum = 0;
        videoAccelerateMediumNum = 0;
        videoAccelerateSlowNum = 0;
        videoDecelerateFastNum = 0;
        videoDecelerateMediumNum = 0;
        videoDecelerateSlowNum = 0;
        audioAccelerateNum = 0;
        audioDecelerateNum = 0;
        decodeOnlyFrames = 0;
        totalDecodeOnlyFrames = 0;
    }

    public long getMaxVideoAudioTimestampDiff() {
        return maxVideoAudioTimestampDiff;
    }

    public void setSyncDelay(long syncDelay) {
        this.syncDelay = syncDelay;
    }

    // Copies everything except syncDelay and decodeDelay
    public void copyFrom(AVSyncStat stat) {
        // stat must be non-null, or this first read throws NullPointerException. Fields are read
        // directly because both objects are the same class, and stat itself is left unchanged.
        maxVideoAudioTimestampDiff = stat.maxVideoAudioTimestampDiff;
        maxAudioVideoTimestampDiff = stat.maxAudioVideoTimestampDiff;
        audioJitterbufferExtraDelay = stat.audioJitterbufferExtraDelay;
        videoAccelerateFastNum = stat.videoAccelerateFastNum;
        videoAccelerateMediumNum = stat.videoAccelerateMediumNum;
        videoAccelerateSlowNum = stat.videoAccelerateSlowNum;
        videoDecelerateFastNum = stat.videoDecelerateFastNum;
        videoDecelerateMediumNum = stat.videoDecelerateMediumNum;
        videoDecelerateSlowNum = stat.videoDecelerateSlowNum;
        audioAccelerateNum = stat.audioAccelerateNum;
        audioDecelerateNum = stat.audioDecelerateNum;
        decodeOnlyFrames = stat.decodeOnlyFrames;
        totalDecodeOnlyFrames = stat.totalDecodeOnlyFrames;
    }

    public long getMaxAudioVideoTimestampDiff() {
        return maxAudioVideoTimestampDiff;
    }

    public void setDecodeDelay(long decodeDelay) {
        this.decodeDelay = decodeDelay;
    }

    public long getAudioJitterbufferExtraDelay() {
        return audioJitterbufferExtraDelay;
    }

    public long getDecodeOnlyFrames() {
        return decodeOnlyFrames;
    }

    @CalledByNative
    @Keep
    public void recycle() {
        // Callers must stop using the object after this call, because the next obtain may hand the
        // same instance out again and reset it. When two entries are already pooled, the object is
        // not added and is left to the garbage collector.
        synchronized (poolLock) {
            if (pool.size() < 2) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    /**
     * Each setter below stores its value as given, with no range check, so any long, including a
     * negative one, is kept until the next reset.
     */
    @CalledByNative
    @Keep
    public void setVideoAccelerateFastNum(long videoAccelerateFastNum) {
        this.videoAccelerateFastNum = videoAccelerateFastNum;
    }

    @CalledByNative
    @Keep
    public void setVideoAccelerateMediumNum(long videoAccelerateMediumNum) {
        this.videoAccelerateMediumNum = videoAccelerateMediumNum;
    }

    @CalledByNative
    @Keep
    public void setVideoAccelerateSlowNum(long videoAccelerateSlowNum) {
        this.videoAccelerateSlowNum = videoAccelerateSlowNum;
    }

    @CalledByNative
    @Keep
    public void setAudioAccelerateNum(long audioAccelerateNum) {
        this.audioAccelerateNum = audioAccelerateNum;
    }

    @CalledByNative
    @Keep
    public void setVideoDecelerateFastNum(long videoDecelerateFastNum) {
        this.videoDecelerateFastNum = videoDecelerateFastNum;
    }

    @CalledByNative
    @Keep
    public void setVideoDecelerateMediumNum(long videoDecelerateMediumNum) {
        this.videoDecelerateMediumNum = videoDecelerateMediumNum;
    }

    @CalledByNative
    @Keep
    public void setVideoDecelerateSlowNum(long videoDecelerateSlowNum) {
        this.videoDecelerateSlowNum = videoDecelerateSlowNum;
    }

    @CalledByNative
    @Keep
    public void setAudioDecelerateNum(long audioDecelerateNum) {
        this.audioDecelerateNum = audioDecelerateNum;
    }

    @CalledByNative
    @Keep
    public void setDecodeOnlyFrames(long decodeOnlyFrames) {
        this.decodeOnlyFrames = decodeOnlyFrames;
    }

    @CalledByNative
    @Keep
    public void setTotalDecodeOnlyFrames(long totalDecodeOnlyFrames) {
        this.totalDecodeOnlyFrames = totalDecodeOnlyFrames;
    }

    @CalledByNative
    @Keep
    public void setMaxVideoAudioTimestampDiff(long maxVideoAudioTimestampDiff) {
        this.maxVideoAudioTimestampDiff = maxVideoAudioTimestampDiff;
    }

    @CalledByNative
    @Keep
    public void setMaxAudioVideoTimestampDiff(long maxAudioVideoTimestampDiff) {
        this.maxAudioVideoTimestampDiff = maxAudioVideoTimestampDiff;
    }

    @CalledByNative
    @Keep
    public void setAudioJitterbufferExtraDelay(long audioJitterbufferExtraDelay) {
        this.audioJitterbufferExtraDelay = audioJitterbufferExtraDelay;
    }
}

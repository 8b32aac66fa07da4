/*
 * Collects retransmission and FEC packet figures for audio and video in sixteen long fields. For
 * each medium, one group holds a failure count, a delay and two NACK intervals, and another holds
 * total, retransmitted, FEC and max-respond packet counts. Instances come from a soft-reference
 * pool of at most two: obtain reuses or allocates an object and zeroes every field, the setters
 * marked @CalledByNative fill them, and recycle hands the object back. The class has no getters,
 * so toString is the only readout of the stored values.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

/*
 * Arq 网络弱的统计信息
 */
@Keep
public final class ArqStats {

    /**
     * Entries are SoftReferences so that pooled objects stay collectable. recycle caps the size at
     * two; the ArrayDeque capacity argument does not.
     */
    private static Queue pool = new ArrayDeque<>(2);
    /**
     * Every access to pool goes through this monitor, because ArrayDeque has no internal
     * synchronization.
     */
    private static final Object poolLock = new Object();

    @CalledByNative
    @Keep
    public static ArqStats obtain() {
        synchronized (poolLock) {
            ArqStats stats = null;
            // Checking the size first keeps poll from returning null on an empty deque.
            if (pool.size() > 0) {
                SoftReference<ArqStats> reference = (SoftReference<ArqStats>)pool.poll();
                // A reference cleared by the collector returns null and leads to a fresh
                // allocation. Example: with two cleared entries pooled, obtain polls one, gets
                // null and allocates; the other stays queued for the next obtain.
                stats = reference.get();
            }
            if (stats == null) {
                stats = new ArqStats();
            }
            // Zeroing here means a reused object carries no counts from its earlier report.
            stats.reset();
            return stats;
        }
    }

    //video
    private long videoRetransmitFailedCount;
    private long videoArqDelay;
    private long videoMaxNackIntervalFirstTime;
    private long videoMaxNackInterval;

    //audio
    private long audioRetransmitFailedCount;
    private long audioArqDelay;
    private long audioMaxNackIntervalFirstTime;
    private long audioMaxNackInterval;

    //fec
    private long videoTotalPtks;
    private long videoArqPkts;
    private long videoFecPkts;
    private long videoMaxRespondPkts;

    private long audioTotalPtks;
    private long audioArqPkts;
    private long audioFecPkts;
    private long audioMaxRespondPkts;

    /**
     * Private so that every instance passes through obtain and starts zeroed.
     */
    private ArqStats() {}

    private void reset() {
        this.videoRetransmitFailedCount = 0;
        this.videoArqDelay = 0;
        this.videoMaxNackIntervalFirstTime = 0;
        this.videoMaxNackInterval = 0;

        this.audioRetransmitFailedCount = 0;
        this.audioArqDelay = 0;
        this.audioMaxNackIntervalFirstTime = 0;
        this.audioMaxNackInterval = 0;

        this.videoTotalPtks = 0;
        this.videoArqPkts = 0;
        this.videoFecPkts = 0;
        this.videoMaxRespondPkts = 0;

        this.audioTotalPtks = 0;
        this.audioArqPkts = 0;
        this.audioFecPkts = 0;
        this.audioMaxRespondPkts = 0;
    }

    @CalledByNative
    @Keep
    public void recycle() {
        synchronized (poolLock) {
            // If two objects are already pooled, a third recycled object is not stored and becomes
            // garbage. Callers must drop their reference after recycle, because obtain may reset
            // this instance and hand it out again.
            if (pool.size() < 2) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    /**
     * The setters below store native values as given, with no validation; each one overwrites the
     * previous value until the next reset.
     */
    @CalledByNative
    @Keep
    public void setVideoRetransmitFailedCount(long videoRetransmitFailedCount) {
        this.videoRetransmitFailedCount = videoRetransmitFailedCount;
    }

    @CalledByNative
    @Keep
    public void setVideoArqDelay(long videoArqDelay) {
        this.videoArqDelay = videoArqDelay;
    }

    @CalledByNative
    @Keep
    public void setVideoMaxNackIntervalFirstTime(long videoMaxNackIntervalFirstTime) {
        this.videoMaxNackIntervalFirstTime = videoMaxNackIntervalFirstTime;
    }

    @CalledByNative
    @Keep
    public void setVideoMaxNackInterval(long videoMaxNackInterval) {
        this.videoMaxNackInterval = videoMaxNackInterval;
    }

    @CalledByNative
    @Keep
    public void setAudioRetransmitFailedCount(long audioRetransmitFailedCount) {
        this.audioRetransmitFailedCount = audioRetransmitFailedCount;
    }

    @CalledByNative
    @Keep
    public void setAudioArqDelay(long audioArqDelay) {
        this.audioArqDelay = audioArqDelay;
    }

    @CalledByNative
    @Keep
    public void setAudioMaxNackIntervalFirstTime(long audioMaxNackIntervalFirstTime) {
        this.audioMaxNackIntervalFirstTime = audioMaxNackIntervalFirstTime;
    }

    @CalledByNative
    @Keep
    public void setAudioMaxNackInterval(long audioMaxNackInterval) {
        this.audioMaxNackInterval = audioMaxNackInterval;
    }

    @CalledByNative
    @Keep
    public void setVideoTotalPtks(long videoTotalPtks) {
        this.videoTotalPtks = videoTotalPtks;
    }

    @CalledByNative
    @Keep
    public void setVideoArqPkts(long videoArqPkts) {
        this.videoArqPkts = videoArqPkts;
    }

    @CalledByNative
    @Keep
    public void setVideoFecPkts(long videoFecPkts) {
        this.videoFecPkts = videoFecPkts;
    }

    @CalledByNative
    @Keep
    public void setVideoMaxRespondPkts(long videoMaxRespondPkts) {
        this.videoMaxRespondPkts = videoMaxRespondPkts;
    }

    @CalledByNative
    @Keep
    public void setAudioTotalPtks(long audioTotalPtks) {
        this.audioTotalPtks = audioTotalPtks;
    }

    @CalledByNative
    @Keep
    public void setAudioArqPkts(long audioArqPkts) {
        this.audioArqPkts = audioArqPkts;
    }

    @CalledByNative
    @Keep
    public void setAudioFecPkts(long audioFecPkts) {
        this.audioFecPkts = audioFecPkts;
    }

    @CalledByNative
    @Keep
    public void setAudioMaxRespondPkts(long audioMaxRespondPkts) {
        this.audioMaxRespondPkts = audioMaxRespondPkts;
    }

    @Override
    public final String toString() {
        // Fields appear in declaration order: the video and audio retransmission groups first,
        // then the video and audio packet counts.
        final StringBuilder b = new StringBuilder();
        b.append("ArqStats{");
        b.append("videoRetransmitFailedCount=").append(videoRetransmitFailedCount);
        b.append(", videoArqDelay=").append(videoArqDelay);
        b.append(", videoMaxNackIntervalFirstTime=").append(videoMaxNackIntervalFirstTime);
        b.append(", videoMaxNackInterval=").append(videoMaxNackInterval);
        b.append(", audioRetransmitFailedCount=").append(audioRetransmitFailedCount);
        b.append(", audioArqDelay=").append(audioArqDelay);
        b.append(", audioMaxNackIntervalFirstTime=").append(audioMaxNackIntervalFirstTime);
        b.append(", audioMaxNackInterval=").append(audioMaxNackInterval);
        b.append(", videoTotalPtks=").append(videoTotalPtks);
        b.append(", videoArqPkts=").append(videoArqPkts);
        b.append(", videoFecPkts=").append(videoFecPkts);
        b.append(", videoMaxRespondPkts=").append(videoMaxRespondPkts);
        b.append(", audioTotalPtks=").append(audioTotalPtks);
        b.append(", audioArqPkts=").append(audioArqPkts);
        b.append(", audioFecPkts=").append(audioFecPkts);
        b.append(", audioMaxRespondPkts=").append(audioMaxRespondPkts);
        b.append('}');
        return b.toString();
    }
}

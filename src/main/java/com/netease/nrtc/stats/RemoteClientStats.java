/*
 * Carries receive-side figures about one remote client: byte counts, audio and video loss and
 * residual loss, retransmission failures and delays, jitter buffer and frame assembly times,
 * reorder counts and a reorder distribution array. Native code takes an instance from obtain,
 * fills it through the setters and passes it on, and readers use the getters. recycle puts the
 * object back into a pool of at most two soft references guarded by a private lock. obtain calls
 * reset before handing out any object, whether new or pooled.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

@Keep
public final class RemoteClientStats {

    /**
     * Shared pool of recycled instances, read and written only under lock; the size check in
     * recycle caps it at two.
     */
    private static Queue<SoftReference<RemoteClientStats>> pool = new ArrayDeque<>(2);
    private static final Object lock = new Object();

    private long audioRcvBytes;
    private long videoRcvBytes;
    private int videoFrameRecoverRatio;
    private long videoRedundancyRate;
    private int videoLossRate;
    private int audioLossRate;
    /**
     * Starts as a three-slot array, but setNetworkReorderDistribution replaces the reference with
     * whatever array native code passes, of any length.
     */
    private int[] networkReorderDistribution = new int[3];
    private int audioRemainLossRate;
    private int videoRemainLossRate;
    private int videoRetransmitFailedCount;
    private int videoArqDelay;
    private int videoJitterBufferTime;
    private int videoMakeFrameTime;
    private int disOrderScale;
    private int disOrderCount;
    private int audioRetransmitFailedCount;
    private int audioArqDelay;

    private RemoteClientStats() {

    }

    private void reset() {
        audioRcvBytes = 0;
        videoRcvBytes = 0;
        videoFrameRecoverRatio = 0;
        videoRedundancyRate = 0;
        videoLossRate = 0;
        audioLossRate = 0;
        // Zeroes the currently held array in place and keeps its length. That array may be one
        // handed in through setNetworkReorderDistribution, in which case the caller's array is
        // cleared too.
        Arrays.fill(networkReorderDistribution, 0);

        videoRetransmitFailedCount = 0;
        videoArqDelay = 0;
        videoJitterBufferTime = 0;
        videoMakeFrameTime = 0;
        disOrderScale = 0;
        disOrderCount = 0;
        audioRetransmitFailedCount = 0;
        audioArqDelay = 0;
    }

    @CalledByNative
    @Keep
    public static RemoteClientStats obtain() {
        synchronized (lock) {
            RemoteClientStats res = null;
            // Checking size first means poll never returns null here; get may still return null if
            // the collector has cleared the referent, which falls through to a new instance.
            if (pool.size() > 0) {
                res = pool.poll().get();
            }
            if (res == null) {
                res = new RemoteClientStats();
            }
            // Reset runs for both new and reused objects before the lock is released.
            res.reset();
            return res;
        }
    }

    public final long getAudioRcvBytes() {
        return audioRcvBytes;
    }

    public final long getVideoRcvBytes() {
        return videoRcvBytes;
    }

    public final int getVideoFrameRecoverRatio() {
        return videoFrameRecoverRatio;
    }

    public final long getVideoRedundancyRate() {
        return videoRedundancyRate;
    }

    public final int getAudioRemainLossRate() {
        return audioRemainLossRate;
    }

    public final int getVideoRemainLossRate() {
        return videoRemainLossRate;
    }

    public final int getVideoLossRate() {
        return videoLossRate;
    }

    @CalledByNative
    @Keep
    public final int[] getNetworkReorderDistribution() {
        // Returns the held array itself, not a copy, so writes through the result change this
        // object, and the next reset zeroes them.
        return networkReorderDistribution;
    }

    public final int getAudioLossRate() {
        return audioLossRate;
    }

    public final int getVideoJitterBufferTime() {
        return videoJitterBufferTime;
    }

    public final int getVideoMakeFrameTime() {
        return videoMakeFrameTime;
    }

    public final int getDisOrderScale() {
        return disOrderScale;
    }

    public final int getDisOrderCount() {
        return disOrderCount;
    }

    /**
     * 回收到pool
     */
    @CalledByNative
    @Keep
    public final void recycle() {
        synchronized (lock) {
            // A recycled object beyond the second is not kept; obtain holds the same lock, so a
            // poll and an add never overlap.
            if (pool.size() < 2) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    /**
     * Each setter stores its argument as given, with no range check; the byte counts and the
     * redundancy rate take long, and the rest take int.
     */
    @CalledByNative
    @Keep
    public final void setAudioArqDelay(int audioArqDelay) {
        this.audioArqDelay = audioArqDelay;
    }

    @CalledByNative
    @Keep
    public final void setAudioLossRate(int audioLossRate) {
        this.audioLossRate = audioLossRate;
    }

    @CalledByNative
    @Keep
    public final void setAudioRcvBytes(long audioRcvBytes) {
        this.audioRcvBytes = audioRcvBytes;
    }

    @CalledByNative
    @Keep
    public final void setAudioRemainLossRate(int audioRemainLossRate) {
        this.audioRemainLossRate = audioRemainLossRate;
    }

    @CalledByNative
    @Keep
    public final void setAudioRetransmitFailedCount(int audioRetransmitFailedCount) {
        this.audioRetransmitFailedCount = audioRetransmitFailedCount;
    }

    @CalledByNative
    @Keep
    public final void setDisOrderCount(int disOrderCount) {
        this.disOrderCount = disOrderCount;
    }

    @CalledByNative
    @Keep
    public final void setDisOrderScale(int disOrderScale) {
        this.disOrderScale = disOrderScale;
    }

    @CalledByNative
    @Keep
    public final void setNetworkReorderDistribution(int[] networkReorderDistribution) {
        // Stores the reference rather than a copy, so later writes by either side are shared, and
        // the next reset fills this same array with zeros.
        this.networkReorderDistribution = networkReorderDistribution;
    }

    @CalledByNative
    @Keep
    public final void setVideoArqDelay(int videoArqDelay) {
        this.videoArqDelay = videoArqDelay;
    }

    @CalledByNative
    @Keep
    public final void setVideoFrameRecoverRatio(int videoFrameRecoverRatio) {
        this.videoFrameRecoverRatio = videoFrameRecoverRatio;
    }

    @CalledByNative
    @Keep
    public final void setVideoJitterBufferTime(int videoJitterBufferTime) {
        this.videoJitterBufferTime = videoJitterBufferTime;
    }

    @CalledByNative
    @Keep
    public final void setVideoLossRate(int videoLossRate) {
        this.videoLossRate = videoLossRate;
    }

    @CalledByNative
    @Keep
    public final void setVideoMakeFrameTime(int videoMakeFrameTime) {
        this.videoMakeFrameTime = videoMakeFrameTime;
    }

    @CalledByNative
    @Keep
    public final void setVideoRcvBytes(long videoRcvBytes) {
        this.videoRcvBytes = videoRcvBytes;
    }

    @CalledByNative
    @Keep
    public final void setVideoRedundancyRate(long videoRedundancyRate) {
        // The redundancy rate is kept as a long, unlike the int loss rates, and
        // getVideoRedundancyRate returns it as a long.
        this.videoRedundancyRate = videoRedundancyRate;
    }

    @CalledByNative
    @Keep
    public final void setVideoRemainLossRate(int videoRemainLossRate) {
        this.videoRemainLossRate = videoRemainLossRate;
    }

    @CalledByNative
    @Keep
    public final void setVideoRetransmitFailedCount(int videoRetransmitFailedCount) {
        this.videoRetransmitFailedCount = videoRetransmitFailedCount;
    }
}

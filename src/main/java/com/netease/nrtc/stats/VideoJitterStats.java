/*
 * Holds one report of video receive and jitter-buffer counters, all stored as long: frames in and
 * out, key frames, drops, null and invalid frames, buffer clears, hit counts, receive and decode
 * interval bounds, frame ID bounds, packet figures, render-delay ratios, buffer cache time and
 * stuck counts. Native code fills an instance from obtain through its setters and recycles it when
 * done. The class keeps up to two recycled instances behind soft references under a private lock.
 * Readers see four of the counters through getters; native code writes the rest, and reset zeroes
 * them.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * 视频质量监控
 */
@Keep
public final class VideoJitterStats {

    /**
     * Up to two recycled objects; soft references let memory pressure clear them, and obtain then
     * makes a new one.
     */
    private static Queue<SoftReference<VideoJitterStats>> pool = new ArrayDeque<>(2);
    /**
     * Private monitor guarding pool for both obtain and recycle.
     */
    private static final Object lock = new Object();

    /**
     * Every counter is a long starting at 0, and reset puts each back to 0, so a reused object
     * matches a new one.
     */
    private long inFrames = 0;
    private long outFrames = 0;
    private long inKeyFrames = 0;
    private long outKeyFrames = 0;
    private long inDropFrames = 0;
    private long outDropFrames = 0;
    private long outNullFrames = 0;
    private long inClearBufferCount = 0;
    private long invalidFrames = 0;
    private long hitNextFrameCount = 0;
    private long hitNextKeyFrameCount = 0;
    private long hitGroupNormalCount = 0;
    private long hitGroupLayer0Count = 0;
    private long hitGroupLayer1Count = 0;
    private long keyFrameCount = 0;
    private long requestKeyFrameCount = 0;
    /**
     * Min and max bounds are separate fields with separate setters, and each is kept exactly as
     * native code writes it.
     */
    private long minRecvInterval = 0;
    private long maxRecvInterval = 0;
    private long minDecodeInterval = 0;
    private long maxDecodeInterval = 0;
    private long recvPacketSize = 0;
    private long minFrameId = 0;
    private long maxFrameId = 0;
    private long sendPacketCount = 0;

    private long lostOrderFrameCount = 0;

    private long videoRenderDiffTimeOverLowLevelRation = 0;
    private long videoRenderDiffTimeOverHighLevelRation = 0;
    private long maxCacheTimeInBuffer = 0;
    private long videoStuckTimes = 0;

    private VideoJitterStats() {

    }

    /**
     * 复位
     */
    private void reset() {
        // Covers all 29 counters; a field added to the class needs a line here too, or a reused
        // object would carry the previous report's value.
        inFrames = 0;
        outFrames = 0;
        inKeyFrames = 0;
        outKeyFrames = 0;
        inDropFrames = 0;
        outDropFrames = 0;
        outNullFrames = 0;
        inClearBufferCount = 0;
        invalidFrames = 0;
        hitNextFrameCount = 0;
        hitNextKeyFrameCount = 0;
        hitGroupNormalCount = 0;
        hitGroupLayer0Count = 0;
        hitGroupLayer1Count = 0;
        keyFrameCount = 0;
        requestKeyFrameCount = 0;
        minRecvInterval = 0;
        maxRecvInterval = 0;
        minDecodeInterval = 0;
        maxDecodeInterval = 0;
        recvPacketSize = 0;
        minFrameId = 0;
        maxFrameId = 0;
        sendPacketCount = 0;
        lostOrderFrameCount = 0;
        videoRenderDiffTimeOverLowLevelRation = 0;
        videoRenderDiffTimeOverHighLevelRation = 0;
        maxCacheTimeInBuffer = 0;
        videoStuckTimes = 0;
    }

    /**
     * 从pool获取
     */
    @CalledByNative
    @Keep
    public static VideoJitterStats obtain() {
        // Uses the same lock as recycle, so the size check, the poll and a concurrent add cannot
        // interleave.
        synchronized (lock) {
            VideoJitterStats res = null;
            if (pool.size() > 0) {
                // Because size was above zero under the lock, poll does not return null here; get
                // returns null once the soft referent is cleared, and the next check then creates
                // a fresh object.
                res = pool.poll().get();
            }
            if (res == null) {
                res = new VideoJitterStats();
            }
            // Reset is applied to new and reused objects alike, so every returned object starts
            // with all counters at 0.
            res.reset();
            return res;
        }
    }

    /**
     * 找接下来帧解码时间最大值
     *
     * @return long
     */
    public final long getMaxDecodeInterval() {
        // Returns the value last passed to setMaxDecodeInterval, or 0 if none was set since
        // obtain.
        return maxDecodeInterval;
    }

    /**
     * 从解码到渲染时间过长的比例
     *
     * @return long
     */
    public final long getVideoRenderDiffTimeOverLowLevelRation() {
        // Returned as a long exactly as stored; this class applies no scaling to the ratio.
        return videoRenderDiffTimeOverLowLevelRation;
    }

    /**
     * 从解码到渲染时间极长的比例
     *
     * @return long
     */
    public final long getVideoRenderDiffTimeOverHighLevelRation() {
        return videoRenderDiffTimeOverHighLevelRation;
    }

    /**
     * for android video render time stuck times
     *
     * @return long
     */
    public final long getVideoStuckTimes() {
        // Stays 0 until native code calls setVideoStuckTimes after obtain.
        return videoStuckTimes;
    }

    /**
     * 回收到pool
     */
    @CalledByNative
    @Keep
    public final void recycle() {
        synchronized (lock) {
            // With two already pooled, this object is not kept and becomes ordinary garbage once
            // callers drop it.
            if (pool.size() < 2) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    /**
     * Every setter below overwrites its counter with the given value rather than adding to it;
     * calling with 3 and then with 5 leaves 5, not 8.
     */
    @CalledByNative
    @Keep
    public final void setHitGroupLayer0Count(long hitGroupLayer0Count) {
        this.hitGroupLayer0Count = hitGroupLayer0Count;
    }

    @CalledByNative
    @Keep
    public final void setHitGroupLayer1Count(long hitGroupLayer1Count) {
        this.hitGroupLayer1Count = hitGroupLayer1Count;
    }

    @CalledByNative
    @Keep
    public final void setHitGroupNormalCount(long hitGroupNormalCount) {
        this.hitGroupNormalCount = hitGroupNormalCount;
    }

    @CalledByNative
    @Keep
    public final void setHitNextFrameCount(long hitNextFrameCount) {
        this.hitNextFrameCount = hitNextFrameCount;
    }

    @CalledByNative
    @Keep
    public final void setHitNextKeyFrameCount(long hitNextKeyFrameCount) {
        this.hitNextKeyFrameCount = hitNextKeyFrameCount;
    }

    @CalledByNative
    @Keep
    public final void setInClearBufferCount(long inClearBufferCount) {
        this.inClearBufferCount = inClearBufferCount;
    }

    @CalledByNative
    @Keep
    public final void setInDropFrames(long inDropFrames) {
        this.inDropFrames = inDropFrames;
    }

    @CalledByNative
    @Keep
    public final void setInFrames(long inFrames) {
        this.inFrames = inFrames;
    }

    @CalledByNative
    @Keep
    public final void setInKeyFrames(long inKeyFrames) {
        this.inKeyFrames = inKeyFrames;
    }

    @CalledByNative
    @Keep
    public final void setInvalidFrames(long invalidFrames) {
        this.invalidFrames = invalidFrames;
    }

    @CalledByNative
    @Keep
    public final void setKeyFrameCount(long keyFrameCount) {
        this.keyFrameCount = keyFrameCount;
    }

    @CalledByNative
    @Keep
    public final void setLostOrderFrameCount(long lostOrderFrameCount) {
        this.lostOrderFrameCount = lostOrderFrameCount;
    }

    @CalledByNative
    @Keep
    public final void setMaxCacheTimeInBuffer(long maxCacheTimeInBuffer) {
        this.maxCacheTimeInBuffer = maxCacheTimeInBuffer;
    }

    /**
     * As with the other counters, the last write wins, and the stored value is what
     * getMaxDecodeInterval reports.
     */
    @CalledByNative
    @Keep
    public final void setMaxDecodeInterval(long maxDecodeInterval) {
        this.maxDecodeInterval = maxDecodeInterval;
    }

    @CalledByNative
    @Keep
    public final void setMaxFrameId(long maxFrameId) {
        this.maxFrameId = maxFrameId;
    }

    @CalledByNative
    @Keep
    public final void setMaxRecvInterval(long maxRecvInterval) {
        this.maxRecvInterval = maxRecvInterval;
    }

    @CalledByNative
    @Keep
    public final void setMinDecodeInterval(long minDecodeInterval) {
        this.minDecodeInterval = minDecodeInterval;
    }

    @CalledByNative
    @Keep
    public final void setMinFrameId(long minFrameId) {
        this.minFrameId = minFrameId;
    }

    @CalledByNative
    @Keep
    public final void setMinRecvInterval(long minRecvInterval) {
        this.minRecvInterval = minRecvInterval;
    }

    @CalledByNative
    @Keep
    public final void setOutDropFrames(long outDropFrames) {
        this.outDropFrames = outDropFrames;
    }

    @CalledByNative
    @Keep
    public final void setOutFrames(long outFrames) {
        this.outFrames = outFrames;
    }

    @CalledByNative
    @Keep
    public final void setOutKeyFrames(long outKeyFrames) {
        this.outKeyFrames = outKeyFrames;
    }

    @CalledByNative
    @Keep
    public final void setOutNullFrames(long outNullFrames) {
        this.outNullFrames = outNullFrames;
    }

    @CalledByNative
    @Keep
    public final void setRecvPacketSize(long recvPacketSize) {
        this.recvPacketSize = recvPacketSize;
    }

    @CalledByNative
    @Keep
    public final void setRequestKeyFrameCount(long requestKeyFrameCount) {
        this.requestKeyFrameCount = requestKeyFrameCount;
    }

    @CalledByNative
    @Keep
    public final void setSendPacketCount(long sendPacketCount) {
        this.sendPacketCount = sendPacketCount;
    }

    /**
     * The high and low render ratios are separate fields and may be set in any order; each getter
     * reads only its own field.
     */
    @CalledByNative
    @Keep
    public final void setVideoRenderDiffTimeOverHighLevelRation(long videoRenderDiffTimeOverHighLevelRation) {
        this.videoRenderDiffTimeOverHighLevelRation = videoRenderDiffTimeOverHighLevelRation;
    }

    @CalledByNative
    @Keep
    public final void setVideoRenderDiffTimeOverLowLevelRation(long videoRenderDiffTimeOverLowLevelRation) {
        this.videoRenderDiffTimeOverLowLevelRation = videoRenderDiffTimeOverLowLevelRation;
    }

    /**
     * The order of setter calls does not matter, because each one writes a single field and
     * touches no other state.
     */
    @CalledByNative
    @Keep
    public final void setVideoStuckTimes(long videoStuckTimes) {
        this.videoStuckTimes = videoStuckTimes;
    }
}

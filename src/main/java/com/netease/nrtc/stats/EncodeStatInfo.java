/*
 * Holds one snapshot of video encoder figures (frame rate, skipped frames, bitrate, QP, GOP,
 * forced key frames, usage) that native code fills through the setters and readers pick up through
 * the getters. Instances come from obtain and go back through recycle, which share a small pool of
 * soft references guarded by the class monitor, so an object should not be used after recycling,
 * since obtain may reset it and hand it to another caller.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@Keep
public class EncodeStatInfo {

    /**
     * Holds at most two recycled instances, a cap that recycle enforces; soft references let the
     * garbage collector clear them under memory pressure, in which case obtain falls back to a new
     * object.
     */
    private static final Queue<SoftReference<EncodeStatInfo>> pool = new ArrayDeque<>(2); // max num = 2

    private int encodeFrameRate = 0;
    private int encodeBitrateKbps = 0;
    private int skipFrameRate = 0;
    private int encodeQp = 0;
    private int encodeGop = 0;
    private int encodeForceIFrame = 0;
    private int encodeUsage = 0;

    private EncodeStatInfo() {

    }

    /**
     * 复位
     */
    private void reset() {
        encodeFrameRate = 0;
        skipFrameRate = 0;
        encodeBitrateKbps = 0;
        encodeGop = 0;
        encodeForceIFrame = 0;
        encodeUsage = 0;
        encodeQp = 0;
    }

    /**
     * 从pool获取
     */
    @CalledByNative
    @Keep
    public static EncodeStatInfo obtain() {
        // Locks on the class object, the same monitor recycle uses, so poll and add never
        // interleave; a null from poll (empty pool) or from get (cleared reference) both lead to a
        // fresh instance.
        synchronized (EncodeStatInfo.class) {
            SoftReference<EncodeStatInfo> ref = pool.poll();
            EncodeStatInfo res = ref != null ? ref.get() : null;
            if (res == null) {
                res = new EncodeStatInfo();
            }
            // Reset happens here rather than in recycle, so a reused object does not carry the
            // previous caller's values.
            res.reset();
            return res;
        }
    }

    /**
     * 编码前帧率，包含被释放的帧
     *
     * @return int
     */
    public int getEncodeFrameRate() {
        return encodeFrameRate;
    }

    public void setEncodeBitrateKbps(int encodeBitrateKbps) {
        this.encodeBitrateKbps = encodeBitrateKbps;
    }

    /**
     * 释放的帧
     *
     * @return int
     */
    public int getSkipFrameRate() {
        return skipFrameRate;
    }

    /**
     * 入参qp
     */
    public void setEncodeQp(int encodeQp) {
        this.encodeQp = encodeQp;
    }

    /**
     * 编码设置的码率
     *
     * @return int
     */
    public int getEncodeBitrateKbps() {
        return encodeBitrateKbps;
    }

    /**
     * 请求产生关键帧次数
     *
     * @return int
     */
    public int getEncodeForceIFrame() {
        return encodeForceIFrame;
    }

    /**
     * 设置编码gop
     *
     * @return int
     */
    public int getEncodeGop() {
        return encodeGop;
    }

    /**
     * 本地编码使用率
     *
     * @return int
     */
    public int getEncodeUsage() {
        return encodeUsage;
    }

    /**
     * 返回qp
     *
     * @return int
     */
    public int getEncodeQp() {
        return encodeQp;
    }

    /**
     * 回收到pool
     */
    @CalledByNative
    @Keep
    public void recycle() {
        synchronized (EncodeStatInfo.class) {
            // With two already queued, this instance is not kept and is left to the garbage
            // collector.
            if (pool.size() < 2) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    @CalledByNative
    @Keep
    public void setEncodeForceIFrame(int encodeForceIFrame) {
        this.encodeForceIFrame = encodeForceIFrame;
    }

    @CalledByNative
    @Keep
    public void setEncodeFrameRate(int encodeFrameRate) {
        this.encodeFrameRate = encodeFrameRate;
    }

    @CalledByNative
    @Keep
    public void setEncodeGop(int encodeGop) {
        this.encodeGop = encodeGop;
    }

    @CalledByNative
    @Keep
    public void setEncodeUsage(int encodeUsage) {
        this.encodeUsage = encodeUsage;
    }

    @CalledByNative
    @Keep
    public void setSkipFrameRate(int skipFrameRate) {
        this.skipFrameRate = skipFrameRate;
    }
}

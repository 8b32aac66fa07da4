/*
 * Holds one report of video decode figures (frames, dropped frames, usage, delay) and pools
 * instances through at most two soft references, locking on the class object rather than a
 * separate lock object.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

/*
 * 视频解码信息统计对象
 */
@Keep
public class DecodeStatInfo {

    private static final Queue pool = new ArrayDeque<>(2);

    @CalledByNative
    @Keep
    public static DecodeStatInfo obtain() {
        synchronized (DecodeStatInfo.class) {
            // poll returns null on an empty deque, and get returns null for a collected referent;
            // both cases lead to allocation below.
            SoftReference<DecodeStatInfo> reference = (SoftReference<DecodeStatInfo>)pool.poll();
            DecodeStatInfo info = reference != null ? reference.get() : null;
            if (info == null) {
                info = new DecodeStatInfo();
            }
            // Runs for fresh and reused objects, so every obtain starts at zero.
            info.reset();
            return info;
        }
    }

    private int decodeFrames;
    private int decodeDropped;
    private int decodeUsage;
    private int decodeDelay;

    private DecodeStatInfo() {

    }

    private void reset() {
        this.decodeFrames = 0;
        this.decodeDropped = 0;
        this.decodeDelay = 0;
        this.decodeUsage = 0;
    }

    public int getDecodeFrames() {
        return decodeFrames;
    }

    public void setDecodeFrames(int decodeFrames) {
        this.decodeFrames = decodeFrames;
    }

    public int getDecodeDropped() {
        return decodeDropped;
    }

    public void setDecodeDropped(int decodeDropped) {
        this.decodeDropped = decodeDropped;
    }

    public int getDecodeUsage() {
        return decodeUsage;
    }

    @CalledByNative
    @Keep
    public void recycle() {
        synchronized (DecodeStatInfo.class) {
            // With two entries already queued, this instance is dropped. Callers must stop using
            // it after recycle, because obtain may hand it out again.
            if (pool.size() < 2) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    @CalledByNative
    @Keep
    public void setDecodeDelay(int decodeDelay) {
        this.decodeDelay = decodeDelay;
    }

    @CalledByNative
    @Keep
    public void setDecodeUsage(int decodeUsage) {
        this.decodeUsage = decodeUsage;
    }
}

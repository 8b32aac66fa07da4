/*
 * Reports the audio processing configuration (AEC delay, nonlinear factor and type, jitter type,
 * compress level, NS type and level, AGC type) as one record of ints and a float. Instances are
 * pooled through a soft-reference queue of at most two entries. obtain reuses or allocates an
 * instance and zeroes it, the setters marked @CalledByNative fill it, the getters read it, and
 * recycle returns it to the pool.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

/*
 * AudioConfigStats 音频配置回调封装
 */
@Keep
public final class AudioConfigStats {

    /**
     * Soft references keep pooled objects collectable; recycle limits the pool to two entries.
     */
    private static Queue pool = new ArrayDeque<>(2);
    private static final Object poolLock = new Object();

    @CalledByNative
    @Keep
    public static AudioConfigStats obtain() {
        synchronized (poolLock) {
            AudioConfigStats stats = null;
            if (pool.size() > 0) {
                SoftReference<AudioConfigStats> reference = (SoftReference<AudioConfigStats>)pool.poll();
                // Null here means the collector cleared the pooled object, and a new one is built
                // below.
                stats = reference.get();
            }
            if (stats == null) {
                stats = new AudioConfigStats();
            }
            // Reset runs on every obtain, so no configuration from a previous report carries into
            // this one.
            stats.reset();
            return stats;
        }
    }

    private int apmAecDelay;
    /**
     * The only float field. reset sets it to 0.0f, and toString prints it in float form, for
     * example 0.0.
     */
    private float apmAecNonlinear;

    private int apmAecType;
    /**
     * jitterType and apmAgcType have setters but no getters, so outside this class they appear
     * only through toString.
     */
    private int jitterType;
    private int apmAecCompressLevel;

    private int apmNsType;
    private int apmNsLevel;
    private int apmAgcType;

    private AudioConfigStats() {}

    private void reset() {
        this.apmAecDelay = 0;
        this.apmAecNonlinear = 0.0f;
        this.apmAecType = 0;
        this.jitterType = 0;
        this.apmAecCompressLevel = 0;
        this.apmNsType = 0;
        this.apmNsLevel = 0;
        this.apmAgcType = 0;
    }

    @CalledByNative
    @Keep
    public void recycle() {
        synchronized (poolLock) {
            // Recycling while two objects are already queued discards this one. Afterwards the
            // caller must not use it, because obtain may reset it and hand it out again.
            if (pool.size() < 2) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    @CalledByNative
    @Keep
    public void setApmAecDelay(int apmAecDelay) {
        this.apmAecDelay = apmAecDelay;
    }

    @CalledByNative
    @Keep
    public void setApmAecNonlinear(float apmAecNonlinear) {
        this.apmAecNonlinear = apmAecNonlinear;
    }

    @CalledByNative
    @Keep
    public void setApmAecType(int apmAecType) {
        this.apmAecType = apmAecType;
    }

    @CalledByNative
    @Keep
    public void setJitterType(int jitterType) {
        this.jitterType = jitterType;
    }

    @CalledByNative
    @Keep
    public void setApmAecCompressLevel(int apmAecCompressLevel) {
        this.apmAecCompressLevel = apmAecCompressLevel;
    }

    @CalledByNative
    @Keep
    public void setApmNsType(int apmNsType) {
        this.apmNsType = apmNsType;
    }

    @CalledByNative
    @Keep
    public void setApmNsLevel(int apmNsLevel) {
        this.apmNsLevel = apmNsLevel;
    }

    @CalledByNative
    @Keep
    public void setApmAgcType(int apmAgcType) {
        this.apmAgcType = apmAgcType;
    }

    public int getApmAecDelay() {
        return apmAecDelay;
    }

    public float getApmAecNonlinear() {
        return apmAecNonlinear;
    }

    public int getApmAecType() {
        return apmAecType;
    }

    public int getApmAecCompressLevel() {
        return apmAecCompressLevel;
    }

    public int getApmNsType() {
        return apmNsType;
    }

    public int getApmNsLevel() {
        return apmNsLevel;
    }

    @Override
    public final String toString() {
        final StringBuilder b = new StringBuilder();
        b.append("AudioConfigStats{");
        b.append("apmAecDelay=").append(apmAecDelay);
        b.append(", apmAecNonlinear=").append(apmAecNonlinear);
        b.append(", apmAecType=").append(apmAecType);
        b.append(", jitterType=").append(jitterType);
        b.append(", apmAecCompressLevel=").append(apmAecCompressLevel);
        b.append(", apmNsType=").append(apmNsType);
        b.append(", apmNsLevel=").append(apmNsLevel);
        b.append(", apmAgcType=").append(apmAgcType);
        b.append('}');
        return b.toString();
    }
}

/*
 * Carries one report of audio device timing and energy peaks, all as ints: capture and playback
 * intervals plus maximum sent, captured and playout energy. Instances cycle through a pool of at
 * most two soft references. obtain reuses or allocates an instance and zeroes it, the setters
 * marked @CalledByNative fill it, the getters and toString read it, and recycle returns it.
 */
package com.netease.nrtc.stats;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

/*
 * 音频流数据统计
 */
@Keep
public final class AudioStats {
    /**
     * SoftReference entries keep pooled objects collectable; recycle caps the pool at two.
     */
    private static Queue pool = new ArrayDeque<>(2);
    private static final Object poolLock = new Object();

    @CalledByNative
    @Keep
    public static AudioStats obtain() {
        synchronized (poolLock) {
            AudioStats stats = null;
            if (pool.size() > 0) {
                SoftReference<AudioStats> reference = (SoftReference<AudioStats>)pool.poll();
                // A collected referent gives null, and the method then allocates a new object
                // below.
                stats = reference.get();
            }
            if (stats == null) {
                stats = new AudioStats();
            }
            // Zeroing on every obtain keeps values from an earlier report out of a reused
            // instance.
            stats.reset();
            return stats;
        }
    }

    private int captureInterval;
    private int playbackInterval;
    private int maxSentEnergy;
    private int maxCapturedEnergy;
    private int maxPlayoutEnergy;

    private AudioStats() {}

    private void reset() {
        this.captureInterval = 0;
        this.playbackInterval = 0;
        this.maxSentEnergy = 0;
        this.maxCapturedEnergy = 0;
        this.maxPlayoutEnergy = 0;
    }

    @CalledByNative
    @Keep
    public void recycle() {
        synchronized (poolLock) {
            // If two entries are already queued, this object is dropped. Callers must not use it
            // after recycle, since obtain may reset it and hand it out again.
            if (pool.size() < 2) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    /**
     * Setters store values unchecked; any int, including a negative one, is kept until the next
     * reset.
     */
    @CalledByNative
    @Keep
    public void setCaptureInterval(int captureInterval) {
        this.captureInterval = captureInterval;
    }

    @CalledByNative
    @Keep
    public void setPlaybackInterval(int playbackInterval) {
        this.playbackInterval = playbackInterval;
    }

    @CalledByNative
    @Keep
    public void setMaxSentEnergy(int maxSentEnergy) {
        this.maxSentEnergy = maxSentEnergy;
    }

    @CalledByNative
    @Keep
    public void setMaxCapturedEnergy(int maxCapturedEnergy) {
        this.maxCapturedEnergy = maxCapturedEnergy;
    }

    @CalledByNative
    @Keep
    public void setMaxPlayoutEnergy(int maxPlayoutEnergy) {
        this.maxPlayoutEnergy = maxPlayoutEnergy;
    }

    public int getCaptureInterval() {
        return captureInterval;
    }

    public int getPlaybackInterval() {
        return playbackInterval;
    }

    public int getMaxSentEnergy() {
        return maxSentEnergy;
    }

    public int getMaxCapturedEnergy() {
        return maxCapturedEnergy;
    }

    public int getMaxPlayoutEnergy() {
        return maxPlayoutEnergy;
    }


    @Override
    public final String toString() {
        final StringBuilder b = new StringBuilder();
        b.append("AudioStats{");
        b.append("captureInterval=").append(captureInterval);
        b.append(", playbackInterval=").append(playbackInterval);
        b.append(", maxSentEnergy=").append(maxSentEnergy);
        b.append(", maxCapturedEnergy=").append(maxCapturedEnergy);
        b.append(", maxPlayoutEnergy=").append(maxPlayoutEnergy);
        b.append('}');
        return b.toString();
    }
}

package com.netease.nrtc.monitor.statistics;

import android.util.SparseArray;

/**
 * 每个码流保留各自的码率统计器
 */
public class VideoRateTracker {
    /**
     * The map is locked for creation and iteration only; reads on the fast path are
     * unsynchronized.
     */
    private final SparseArray rates;

    /**
     * Double-checked creation: the lookup is repeated under the lock so that two threads cannot
     * put different counters for the same level.
     */
    private RateCounter getOrCreateRate(int streamLevel) {
        RateCounter counter = (RateCounter) rates.get(streamLevel);
        if (counter != null) {
            return counter;
        }
        synchronized (rates) {
            counter = (RateCounter) rates.get(streamLevel);
            if (counter == null) {
                counter = new RateCounter();
                rates.put(streamLevel, counter);
            }
        }
        return counter;
    }

    public int getPacketsPerSecond(int streamLevel) {
        return getOrCreateRate(streamLevel).getPacketsPerSecond();
    }

    public void reset() {
        synchronized (rates) {
            for (int i = 0; i < rates.size(); i++) {
                ((RateCounter) rates.valueAt(i)).reset();
            }
        }
    }

    public void record(int streamLevel, long byteCount) {
        getOrCreateRate(streamLevel).record(byteCount);
    }

    public int getBitrateKbps(int streamLevel) {
        return getOrCreateRate(streamLevel).getBitrateKbps();
    }


    public void update() {
        synchronized (rates) {
            for (int i = 0; i < rates.size(); i++) {
                ((RateCounter) rates.valueAt(i)).update();
            }
        }
    }

    public VideoRateTracker() {
        rates = new SparseArray(3);
    }
}

package com.netease.nrtc.monitor.statistics;

import android.util.SparseArray;

/**
 * 每个码流保留各自的码率统计器
 */
public class VideoRateTracker {
    /**
     * The map is locked for every read, creation and iteration, since SparseArray is not
     * thread-safe.
     */
    private final SparseArray rates;

    /**
     * The lookup and the creation run under one lock, so two threads cannot put different
     * counters for the same level.
     */
    private RateCounter getOrCreateRate(int streamLevel) {
        synchronized (rates) {
            RateCounter counter = (RateCounter) rates.get(streamLevel);
            if (counter == null) {
                counter = new RateCounter();
                rates.put(streamLevel, counter);
            }
            return counter;
        }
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

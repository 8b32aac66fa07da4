/*
 * Keeps a history of the last 90 byte-count samples, newest first, each stamped with the
 * elapsed-realtime clock. record pushes a sample, and update turns the samples from the last two
 * seconds into packets per second and bits per second, which the getters then read. One lock
 * guards the arrays and the derived values, so record, update and the getters can be called from
 * different threads.
 */
package com.netease.nrtc.monitor.statistics;

import android.os.SystemClock;

import java.util.Arrays;

public class RateCounter {
    private final Object lock;
    private long bitrateBits;
    private int packetsPerSecond;
    private long[] sampleBits;
    private long[] timestamps;

    RateCounter() {
        this.lock = new Object();
        this.timestamps = new long[90];
        this.sampleBits = new long[90];
    }

    public void reset() {
        synchronized (lock) {
            Arrays.fill(timestamps, 0);
            Arrays.fill(sampleBits, 0);
        }
    }

    public void record(long sampleBytes) {
        synchronized (lock) {
            long now = SystemClock.elapsedRealtime();
            // A zero first timestamp means the history is empty after construction or reset, so
            // the first sample is written in place without a shift; otherwise every entry moves
            // down one slot and the oldest falls off the end.
            if (timestamps[0] != 0) {
                System.arraycopy(timestamps, 0, timestamps, 1, 90 - 1);
                System.arraycopy(sampleBits, 0, sampleBits, 1, 90 - 1);
            }
            timestamps[0] = now;
            sampleBits[0] = sampleBytes << 3;
        }
    }

    public void update() {
        synchronized (lock) {
            long bitrateBitsBuffer = 0;
            long latestTimestamp = SystemClock.elapsedRealtime();
            int sampleCount = 0;
            int index = 0;
            // 只统计最近2秒内的采样
            while (index < 90 && timestamps[index] > 0
                    && latestTimestamp - timestamps[index] <= 2000L) {
                bitrateBitsBuffer += sampleBits[index];
                sampleCount++;
                index++;
            }
            bitrateBits = 0;
            packetsPerSecond = 0;
            if (index > 0) {
                long timeSpan = latestTimestamp - timestamps[index - 1];
                if (timeSpan > 0) {
                    // Example: 50 samples of 1000 bytes with the oldest 1000 ms old give 50
                    // packets/s and 400000 bit/s, which getBitrateKbps reports as 400. If the
                    // oldest counted sample has the current timestamp, the span is zero and both
                    // results stay 0.
                    packetsPerSecond = (int) (1000.0f * ((float) sampleCount) / ((float) timeSpan));
                    bitrateBits = (long) (1000.0f * ((float) bitrateBitsBuffer) / ((float) timeSpan));
                }
            }
        }
    }

    public int getPacketsPerSecond() {
        synchronized (lock) {
            return packetsPerSecond;
        }
    }

    public int getBitrateKbps() {
        synchronized (lock) {
            return (int) (bitrateBits / 1000);
        }
    }
}

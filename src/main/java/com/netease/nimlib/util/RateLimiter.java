package com.netease.nimlib.util;

import android.os.SystemClock;

/**
 * Lets a call through at most once per interval. The first {@code burst} calls after construction
 * or a reset pass at once; a reset also starts a new interval.
 */
public class RateLimiter {

    private final long interval;
    private final int burst;
    private int permits;
    /**
     * -1 means no call has passed yet, so even with a burst of 0 the first call passes.
     */
    private long lastPass = -1;

    public RateLimiter(long interval, int burst) {
        this.interval = interval;
        this.burst = burst;
        this.permits = burst;
    }

    public synchronized boolean tryAcquire() {
        long now = SystemClock.elapsedRealtime();
        // With interval 1000 and burst 2, calls at 0 and 10 pass, a call at 500 fails, and a call
        // at 1010 passes.
        if (permits > 0 || lastPass < 0 || now - lastPass >= interval) {
            if (permits > 0) {
                permits--;
            }
            lastPass = now;
            return true;
        }
        return false;
    }

    public synchronized void reset() {
        permits = burst;
        lastPass = SystemClock.elapsedRealtime();
    }
}

/*
 * Keeps a per-event retry counter and derives a randomized delay for the next attempt from it.
 * Callers read nextRetryTime and then call markRetry. retryUseUp turns true only after markRetry
 * has run more times than retryCount returns.
 */
package com.netease.yunxin.report.sdk;

import java.util.Random;

/**
 * the default IEvent impl
 */
public abstract class AbsEvent implements IEvent {

    protected static final int BASE_TIME_MS = 10_000; // 10 seconds
    protected static final int IMPORT_RETRY_COUNT = 4;
    protected static final int NORMAL_RETRY_COUNT = 3;

    protected static final Random TIME_RANDOM = new Random();
    private int retriedCount = 0;

    @Override
    public int retryCount() {
        return NORMAL_RETRY_COUNT;
    }

    /**
     * cal retry time by retried count
     */
    protected int calculateRetryTime(int retriedCount) {
        // Counts 0 and 1 give 2500..9999 ms (nextInt(10000)*3/4 + 2500). From 2 on, the base
        // doubles and random jitter is added: a count of 2 gives 10000..19999 ms, and 3 gives
        // 20000..39999 ms.
        if (retriedCount < 2) {
            return TIME_RANDOM.nextInt(BASE_TIME_MS) * 3 / 4 + BASE_TIME_MS / 4;

        } else {
            int ms = BASE_TIME_MS * (1 << (retriedCount - 2));
            return ms + TIME_RANDOM.nextInt(ms);

        }
    }

    @Override
    public int nextRetryTime() {
        return calculateRetryTime(retriedCount);
    }

    @Override
    public void markRetry() {
        retriedCount++;
    }

    @Override
    public boolean retryUseUp() {
        return retriedCount > retryCount();
    }
}

/*
 * Tracks whether video from one uid should still be reported, using a three-state AtomicInteger so
 * each transition is one atomic step. For example, subscribe then unsubscribe leaves needReport
 * true, and after nextReportPoint it becomes false.
 */
package com.netease.nrtc.engine.rawapi;

import java.util.concurrent.atomic.AtomicInteger;

public class VideoRxSubscribeModel {

    private static final int SUBSCRIBED = 1;
    private static final int PENDING_UN_SUBSCRIBED = 2;
    private static final int UN_SUBSCRIBED = 3;

    private long uid;
    private AtomicInteger status = new AtomicInteger(UN_SUBSCRIBED);

    public VideoRxSubscribeModel(long uid) {
        this.uid = uid;
    }

    public boolean needReport() {
        return this.status.get() != UN_SUBSCRIBED;
    }

    public void nextReportPoint() {
       this.status.compareAndSet(PENDING_UN_SUBSCRIBED, UN_SUBSCRIBED);
    }

    public void updateStatus(boolean subscribe) {
        if(subscribe) {
            this.status.set(SUBSCRIBED);
        } else {
            // compareAndSet makes unsubscribe a no-op unless the state is SUBSCRIBED, so it cannot
            // undo a completed unsubscribe.
            this.status.compareAndSet(SUBSCRIBED, PENDING_UN_SUBSCRIBED);
        }
    }

}

/*
 * Runs on the owner's handler thread: it updates the owner's rate tracker, hands the listener the
 * owner's id set itself rather than a copy, and reposts itself every two seconds until resetStats
 * removes it.
 */
package com.netease.nrtc.video;

class TickTask implements Runnable {
    final EncodeStatsUpdater owner;

    TickTask(EncodeStatsUpdater owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.stats.update();
        if(this.owner.listener != null) {
            this.owner.listener.onTick(this.owner.encodedIds);
        }
        this.owner.handler.postDelayed(this, 2000L);
    }
}

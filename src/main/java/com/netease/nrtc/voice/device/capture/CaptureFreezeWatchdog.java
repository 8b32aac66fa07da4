/*
 * Polls AudioSource every 2000 ms on the UI thread and reports a freeze when no chunk has been
 * delivered for long enough.
 */
package com.netease.nrtc.voice.device.capture;

import com.netease.yunxin.base.thread.ThreadUtils;

class CaptureFreezeWatchdog implements Runnable {

    final AudioSource source;
    private int idleTicks;

    CaptureFreezeWatchdog(AudioSource source) {
        this.source = source;
    }

    @Override
    public void run() {
        if (source.readCounter.takeCount() == 0) {
            idleTicks++;
            // Trips on the fourth idle check in a row: 3 × 2000 = 6000 is not above 6000, but 4 ×
            // 2000 = 8000 is. A check that finds data resets the streak.
            if (idleTicks * 2000 > 6000) {
                source.reportRuntimeError("Recorder freezed.");
                return;
            }
        } else {
            idleTicks = 0;
        }
        ThreadUtils.runOnUiThreadDelay(this, 2000L);
    }
}

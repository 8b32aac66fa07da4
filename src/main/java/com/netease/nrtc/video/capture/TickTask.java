package com.netease.nrtc.video.capture;

import android.os.SystemClock;

/**
 * Self-rescheduling tick that catches up on lateness so the average frame interval stays near
 * delayTime.
 */
class TickTask implements Runnable {

    final FileVideoCapturer2 capturer;

    TickTask(FileVideoCapturer2 capturer) {
        this.capturer = capturer;
    }

    @Override
    public void run() {
        if (!this.capturer.isRunning) {
            return;
        }

        this.capturer.tick();
        if (this.capturer.mHandler != null) {
            long now = SystemClock.uptimeMillis();
            long offset = 0;

            // nextFrameTime is 0 before the first tick of each start, so no lateness is counted
            // then, and a restart after a long stop does not subtract that gap.
            if (this.capturer.nextFrameTime > 0) {
                offset = Math.max(now - this.capturer.nextFrameTime, 0);
            }

            // Example: delay 66, scheduled at 1000 but run at 1010, so the next tick is at 1010 +
            // 66 - 10 = 1066.
            this.capturer.nextFrameTime = now + this.capturer.delayTime - offset;
            this.capturer.mHandler.postAtTime(this.capturer.tickTask, this.capturer.nextFrameTime);
        }
    }

}

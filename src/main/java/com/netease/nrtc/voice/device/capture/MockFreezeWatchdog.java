/*
 * Checks every 2000 ms on the UI thread whether MockAudioRecorder delivered any queued chunk since
 * the last check; after four idle checks in a row (4 × 2000 = 8000 > 6000) it calls onRecordFrozen
 * and stops rescheduling itself.
 */
package com.netease.nrtc.voice.device.capture;

import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;

class MockFreezeWatchdog implements Runnable {

    final MockAudioRecorder recorder;
    private int idleTicks;

    MockFreezeWatchdog(MockAudioRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void run() {
        if (recorder.freezeCounter.takeCount() == 0) {
            idleTicks++;
            if (idleTicks * 2000 > 6000) {
                Trace.e("MockAudioRecorder", "Recorder freezed.");
                if (recorder.listener != null) {
                    recorder.listener.onRecordFrozen("Recorder freezed.");
                }
                return;
            }
        } else {
            idleTicks = 0;
        }
        ThreadUtils.runOnUiThreadDelay(this, 2000L);
    }
}

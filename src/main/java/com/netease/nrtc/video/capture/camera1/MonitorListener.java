/*
 * Forwards app foreground changes to Camera2Capturer: active follows the foreground state, and on
 * returning to the foreground a started capturer whose camera was lost is restarted on the camera
 * thread, with getAndSet clearing needsReopen so each loss triggers one restart.
 */
package com.netease.nrtc.video.capture.camera1;

import com.netease.nrtc.monitor.AppForegroundMonitor;

class MonitorListener implements AppForegroundMonitor.ForegroundListener {
    final Camera2Capturer capturer;

    MonitorListener(Camera2Capturer capturer) {
        this.capturer = capturer;
    }

    @Override
    public void onForegroundChanged(boolean isForeground) {
        this.capturer.active.set(isForeground);
        if (isForeground) {
            if (this.capturer.started.get() && this.capturer.needsReopen.getAndSet(false)) {
                this.capturer.postToCameraThread(() -> restartCaptureTask());
            }
        }
    }

    private void restartCaptureTask() {
        this.capturer.restartCapture();
    }
}

/*
 * Tracks app foreground state for a Camera1Capturer, copying each change into streamingActive; on
 * return to the foreground it consumes restartPending and reopens the camera on the camera thread.
 */
package com.netease.nrtc.video.capture.camera1;

import com.netease.nrtc.monitor.AppForegroundMonitor;

class CameraForegroundListener implements AppForegroundMonitor.ForegroundListener {
    final Camera1Capturer capturer;

    CameraForegroundListener(Camera1Capturer capturer) {
        this.capturer = capturer;
    }

    private void restartCaptureAfterMonitor() {
        capturer.retryCount = 0;
        // Reopens with the last requested size and rate, keeping running true.
        capturer.stopCaptureOnCameraThread(false);
        capturer.startCaptureOnCameraThread(capturer.previewWidth, capturer.previewHeight, capturer.previewFps);
    }

    @Override
    public void onForegroundChanged(boolean foreground) {
        capturer.streamingActive.set(foreground);
        if (!foreground) {
            return;
        }
        if (capturer.restartPending.getAndSet(false)) {
            capturer.postToCameraThread(this::restartCaptureAfterMonitor);
        }
    }
}

/*
 * The constructor schedules the first check on the main looper, and each check reposts itself
 * until stop. onFrame can run on the capture thread and only increments a counter under the
 * object's monitor. The check reads the count and resets its baseline under that same monitor.
 * Outside the lock it logs the frame rate since the last check and, if no frames came, reports a
 * freeze. That report repeats every interval while the camera stays silent.
 */
package com.netease.nrtc.video.capture.camera1;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.netease.nrtc.video.capture.BaseVideoCapturer;
import com.netease.yunxin.base.trace.Trace;

/**
 * Counts a camera's frames and checks every two seconds that they still come; a camera that
 * delivered none since the last check is reported frozen.
 */
class CapturerStats {
    private static final String TAG = "CapturerStats";
    private static final int CHECK_INTERVAL_MS = 2000;

    private final BaseVideoCapturer.EventListener eventListener;
    /**
     * The main looper runs the checks on the UI thread, whichever thread created this object.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int frameCount;
    private int framesAtLastCheck;
    /**
     * Only the check, on the main thread, reads and updates this value, so it needs no lock.
     */
    private long lastCheckMs = SystemClock.elapsedRealtime();
    private boolean running = true;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            int frames;
            synchronized (CapturerStats.this) {
                // Reading the flag under the monitor means a check that was already dequeued when
                // stop ran does nothing and does not repost itself.
                if (!running) {
                    return;
                }
                frames = frameCount - framesAtLastCheck;
                framesAtLastCheck = frameCount;
            }
            long now = SystemClock.elapsedRealtime();
            // For example, 58 frames over 2003 ms give 58 * 1000 / 2003 = 28 in integer math;
            // Math.max keeps the divisor at least 1.
            Trace.i(TAG, "camera fps: " + (frames * 1000 / Math.max(1, now - lastCheckMs)));
            lastCheckMs = now;
            if (frames == 0 && eventListener != null) {
                eventListener.onCameraFreezed("Camera failure. No frame in " + CHECK_INTERVAL_MS + " ms");
            }
            handler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    CapturerStats(BaseVideoCapturer.EventListener eventListener) {
        this.eventListener = eventListener;
        handler.postDelayed(check, CHECK_INTERVAL_MS);
    }

    synchronized void onFrame() {
        frameCount++;
    }

    void stop() {
        synchronized (this) {
            running = false;
        }
        // removeCallbacks alone could miss a check that is already running and about to repost;
        // the running flag set above covers that case.
        handler.removeCallbacks(check);
    }

    void release() {
        // No other resources are held, so release does the same as stop.
        stop();
    }
}

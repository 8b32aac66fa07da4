/*
 * Measures the input frame rate from recent arrival times and decides, frame by frame, whether to
 * drop so that output approaches a target rate. recordFrame shifts each arrival into a 90-slot
 * window and recomputes measuredFps. shouldDrop reads that value as it stands, while the getters
 * recompute it against the current time. Input and drop counters are kept under lock and logged at
 * growing intervals; callers increment the drop counters through countFpsDrop and countBufferDrop.
 */
package com.netease.nrtc.video;

import android.os.SystemClock;

import com.netease.yunxin.base.trace.Trace;

import java.util.concurrent.atomic.AtomicInteger;

public class VideoFpsController {
    private int reportPeriod = 1;
    private int reportCount = 0;
    private AtomicInteger targetFps;
    private long[] frameTimes;
    private long lastReportTime = 0;
    private long inputCount = 0;
    private long dropBufferCount = 0;
    private long dropFpsCount = 0;
    private final Object lock = new Object();
    private final String tag;
    private int traceId = -1;
    private float measuredFps;
    private int frameDebt;
    private int dropStreak;
    private int holdFrames;

    public VideoFpsController(String objectId) {
        tag = "VideoFpsController-" + objectId;
        targetFps = new AtomicInteger(15);
        frameTimes = new long[90];
    }

    private void updateFps(long nowMs) {
        int count = 0;
        // Counts consecutive arrivals at indices 1..88 that are no older than two seconds. For
        // example, frames every 50 ms give count 40 and delta 2000, so the rate is 40 * 1000 /
        // 2000 = 20 fps. With no fresh arrivals the rate falls to 0.
        for (int i = 1; i < 89; i++) {
            if (frameTimes[i] <= 0 || nowMs - frameTimes[i] > 2000) {
                break;
            }
            count++;
        }

        if (count > 0) {
            long delta = nowMs - frameTimes[count];
            measuredFps = 1;
            if (delta > 0) {
                measuredFps = (count * 1000.0f) / delta;
            }
        } else {
            measuredFps = count;
        }
    }

    private void reportIfDue() {
        synchronized (lock) {
            long now = SystemClock.elapsedRealtime();
            long dt = now - lastReportTime;
            // The report interval grows after every second report: 20, 20, 40, 40, 60 s, and so
            // on. lastReportTime starts at 0, so the first report fires once elapsedRealtime
            // passes 20 s, unless resetReportTimer has run.
            if (dt >= 20000 * reportPeriod) {
                // This is a rounded average, and dt is at least 20000 here, so it never divides by
                // zero. For example, 310 frames over 20000 ms give (310000 + 10000) / 20000 = 16.
                int inputFps = (int) ((inputCount * 1000 + dt / 2) / dt);
                Trace.i(tag, traceId, "Input:" + inputCount + ", DropByBuffer:" + dropBufferCount + ", DropByFPS:" + dropFpsCount);
                Trace.i(tag, traceId, "Input Fps:" + inputFps + ", Controller In: " + getInputFps() + ", Controller Out: " + getOutputFps() + ", Target Fps: " + targetFps.get());
                reportCount++;
                if (reportCount % 2 == 0) {
                    reportPeriod++;
                }
                inputCount = 0;
                dropFpsCount = 0;
                dropBufferCount = 0;
                lastReportTime = SystemClock.elapsedRealtime();
            }
        }
    }

    public void recordFrame() {
        synchronized (lock) {
            inputCount++;
        }

        long nowMs = SystemClock.elapsedRealtime();
        // The first arrival fills index 0 without a shift; each later arrival shifts the window
        // right by one, losing index 89.
        if (frameTimes[0] != 0) {
            System.arraycopy(frameTimes, 0, frameTimes, 1, 89);
        }
        frameTimes[0] = nowMs;

        updateFps(nowMs);
        reportIfDue();
    }

    public void setTargetFrameRate(int frameRate) {
        Trace.i(tag, traceId, "set target frame rate:" + frameRate);
        if (frameRate > 0) {
            targetFps.set(frameRate);
        }
    }

    public void setTraceId(int id) {
        traceId = id;
    }

    public boolean shouldDrop() {
        if (measuredFps <= 0) {
            return false;
        }

        int inputFps = (int) (measuredFps + 0.5f);
        int target = targetFps.get();
        if (target <= 0) {
            return true;
        }

        boolean drop = false;
        // Nothing is dropped at or below the target. Above it, debt is the excess fps plus any
        // remainder carried from earlier frames.
        if (inputFps > target) {
            // the accumulated debt is only stored back in the branches below
            int debt = frameDebt + (inputFps - target);

            if (debt < 0) {
                frameDebt = 0;
                debt = 0;
            }

            // When at least half the input must go, drops come in runs. Input 30 and target 10
            // give debt 20 and holdInterval 2, so two drops are followed by one pass. With 25
            // against 10 the remainder is carried, giving drop, pass, then drop, drop, pass.
            if (debt == 0 || (debt * 2) >= inputFps) {
                dropStreak = 0;
                int holdInterval = debt / target;
                if (holdFrames >= holdInterval) {
                    holdFrames = 0;
                    frameDebt = debt % target;
                } else {
                    holdFrames++;
                    drop = true;
                }
            } else if (holdFrames != 0) {
                holdFrames = 0;
                drop = true;
            } else {
                // Otherwise one frame in every stride is dropped. Input 20 and target 15 give debt
                // 5 and dropStride 4, so after the first drop three frames pass and the fourth is
                // dropped, leaving 15 fps. The remainder is stored back as a non-positive
                // frameDebt.
                int dropStride = inputFps / debt;
                if (dropStreak < dropStride) {
                    dropStreak++;
                } else {
                    frameDebt = -(inputFps % debt) / 3;
                    dropStreak = 1;
                    drop = true;
                }
            }
        }

        return drop;
    }

    public int getOutputFps() {
        updateFps(SystemClock.elapsedRealtime());
        int inputFps = (int) (measuredFps + 0.5f);
        return Math.min(targetFps.get(), inputFps);
    }

    public int getInputFps() {
        updateFps(SystemClock.elapsedRealtime());
        int inputFps = (int) (measuredFps + 0.5f);
        return inputFps;
    }

    public int getTargetFps() {
        return targetFps.get();
    }

    public void countFpsDrop() {
        synchronized (lock) {
            dropFpsCount++;
        }
    }

    public void countBufferDrop() {
        synchronized (lock) {
            dropBufferCount++;
        }
    }

    public void resetReportPeriod() {
        synchronized (lock) {
            reportPeriod = 1;
        }
    }

    public void resetReportTimer() {
        synchronized (lock) {
            lastReportTime = SystemClock.elapsedRealtime();
        }
    }
}

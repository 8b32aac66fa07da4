/*
 * Receives capturer callbacks on behalf of a CaptureManager: start and stop results drive the
 * manager's running flag and are forwarded to its listener, and each captured frame is passed on
 * to the manager's onFrame.
 */
package com.netease.nrtc.video.channel;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.yunxin.base.trace.Trace;

class CapturerObserver implements IVideoCapturer.VideoCapturerObserver {

    final CaptureManager owner;

    CapturerObserver(CaptureManager manager) {
        owner = manager;
    }

    @Override
    public void onCapturerStarted(boolean success) {
        // A failed start also leaves running false, which lets startCapture be called again.
        owner.running.set(success);
        Trace.i("CaptureManager", "onCapturerStarted -> " + success);
        if (owner.config != null) {
            owner.config.notifyCaptureStarted(success);
        }
    }

    @Override
    public void onCapturerStopped() {
        owner.running.set(false);
        Trace.i("CaptureManager", "onCapturerStopped");
        if (owner.config != null) {
            owner.config.notifyCaptureStopped();
        }
    }

    @Override
    public int onFrameCaptured(VideoFrame frame, int threshold, boolean screencast) {
        // In debug mode the threshold value doubles as the frame rate in the dump file name.
        if (EngineConfig2.debugFlagM) {
            owner.dumpFrame(frame, threshold);
        }
        // Rebase the timestamp on the engine start time.
        long timestampNS = frame.getTimestampMs() - EngineConfig2.startTimestamp;
        // The new frame shares the buffer and rotation; only the timestamp differs. The result of
        // onFrame goes back to the capturer unchanged.
        VideoFrame statsFrame = new VideoFrame(frame.getBuffer(), frame.getRotation(), timestampNS);
        return owner.onFrame(statsFrame, threshold, screencast);
    }
}

/*
 * Delivers frames read from a Y4M file to the capture observer at a steady rate. The constructor
 * opens the reader. initialize stores the observer, builds a Handler on the surface texture
 * helper's looper, and reopens the reader if dispose closed it. startCapture posts a TickTask,
 * which calls tick to deliver one frame and then reposts itself while isRunning stays true.
 * stopCapture and dispose cancel pending ticks. isRunning and mHandler are volatile because
 * TickTask reads them on the handler thread.
 */
package com.netease.nrtc.video.capture;

import android.content.Context;
import android.os.Handler;

import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.utility.video.VideoReaderY4M;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;
import com.netease.yunxin.base.trace.Trace;

import java.io.IOException;

public class FileVideoCapturer2 extends IVideoCapturer {
    private static final String TAG = "GenericFileVideoCapturer";
    private VideoReaderY4M videoReader;
    private final String inputFile;
    private VideoCapturerObserver observer;
    /**
     * Rate passed along with each frame; startCapture replaces it.
     */
    private int mFrameRate = 15;

    volatile Handler mHandler;
    volatile boolean isRunning = false;
    /**
     * Milliseconds between ticks, computed as 1000 / frame rate with integer division, so 15 fps
     * gives 66 ms.
     */
    int delayTime = 1000 / 15;
    /**
     * Uptime in milliseconds at which the next tick is due.
     */
    long nextFrameTime;

    /**
     * Logs the failing path and rethrows, so the caller still receives the IOException.
     */
    private VideoReaderY4M create(String source) throws IOException {
        VideoReaderY4M videoReader;
        try {
            videoReader = new VideoReaderY4M(source);
        } catch (IOException e) {
            Trace.e(TAG, "Could not open video file: " + source);
            throw e;
        }

        return videoReader;
    }

    public FileVideoCapturer2(String inputFile) throws IOException {
        this.inputFile = inputFile;
        videoReader = create(inputFile);
    }

    @Override
    public void initialize(Context applicationContext, SurfaceTextureHelper surfaceTextureHelper, VideoCapturerObserver observer) {
        this.observer = observer;
        // Reuse the looper of the surface texture helper's handler
        if (mHandler == null) {
            mHandler = new Handler(surfaceTextureHelper.getHandler().getLooper());
        }

        // A reopen failure is only printed and leaves videoReader null, so tick returns without
        // delivering frames.
        if (videoReader == null) {
            try {
                videoReader = create(inputFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * A single shared instance, so removeCallbacks cancels exactly the ticks that were posted.
     */
    final Runnable tickTask = new TickTask(this);

    @Override
    public void dispose() {
        // Cleared first so that a tick already queued returns at once instead of reposting.
        isRunning = false;

        if (mHandler != null) {
            mHandler.removeCallbacks(tickTask);
            mHandler = null;
        }

        if(videoReader != null) {
            videoReader.close();
            videoReader = null;
        }
    }

    /**
     * Reads one frame, hands it to the observer with the current rate, and releases it. If the
     * read throws, the exception is logged and this frame is skipped, while TickTask still
     * schedules the next tick.
     */
    final void tick() {
        if (this.videoReader == null) {
            return;
        }

        VideoFrame nextFrame;
        try {
            nextFrame = videoReader.getNextFrame();
        } catch (Exception e) {
            Trace.e(TAG, "getNextFrame exception " + e);
            return;
        }

        if (observer != null) {
            observer.onFrameCaptured(nextFrame, mFrameRate, false);
        }
        nextFrame.release();
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        if (isRunning) {
            Trace.w(TAG, "startCapture , already is running");
            return;
        }

        isRunning = true;
        this.mFrameRate = framerate;
        // A framerate of 0 throws ArithmeticException from this division; 30 gives 33 ms.
        delayTime = 1000 / framerate;
        nextFrameTime = 0;
        // Before initialize there is no handler, so nothing is posted even though isRunning is now
        // true.
        if (mHandler != null) {
            mHandler.post(tickTask);
        }
    }

    @Override
    public void stopCapture() {
        if (!isRunning) {
            Trace.w(TAG, "stopCapture , already stopped");
            return;
        }
        isRunning = false;
        if (mHandler != null) {
            mHandler.removeCallbacks(tickTask);
        }
    }

    /**
     * Ignored; the rate changes only through startCapture.
     */
    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
    }

    @Override
    public Type getType() {
        return Type.FILE;
    }
}
